/*
 * Catalog of achievements, each tying an id string to four drawables (active, disabled, small and
 * reward). Code that receives an achievement id as text turns it into a constant through getEnum,
 * then reads whichever drawable the current state calls for.
 */
package com.evvalor.playablo.data;

import com.evvalor.playablo.R;

public enum EnumAchievement { 
	/**
	 * In every constant the small drawable is the same resource as the active one, so
	 * getSmallDrawable and getActiveDrawable return equal values.
	 */
	ALL_ROUND("ALL ROUNDER",R.drawable.icon_achieve_full_allrounder,R.drawable.icon_achieve_full_allrounder_disabled,R.drawable.icon_achieve_full_allrounder,R.drawable.icon_achieve_full_allrounder_reward),
	_1000_POINTS("1000 POINTS",R.drawable.icon_achieve_full_1000points,R.drawable.icon_achieve_full_1000points_disabled,R.drawable.icon_achieve_full_1000points,R.drawable.icon_achieve_full_1000points_reward),
	_3000_POINTS("3000 POINTS",R.drawable.icon_achieve_full_3000points,R.drawable.icon_achieve_full_3000points_disabled,R.drawable.icon_achieve_full_3000points,R.drawable.icon_achieve_full_3000points_reward),
	_5000_POINTS("5000 POINTS",R.drawable.icon_achieve_full_5000points,R.drawable.icon_achieve_full_5000points_disabled,R.drawable.icon_achieve_full_5000points,R.drawable.icon_achieve_full_5000points_reward),
	_10000_POINTS("10000 POINTS",R.drawable.icon_achieve_full_10000points,R.drawable.icon_achieve_full_10000points_disabled,R.drawable.icon_achieve_full_10000points,R.drawable.icon_achieve_full_10000points_reward),
	_20000_POINTS("20000 POINTS",R.drawable.icon_achieve_full_20000points,R.drawable.icon_achieve_full_20000points_disabled,R.drawable.icon_achieve_full_20000points,R.drawable.icon_achieve_full_20000points_reward),
	_50000_POINTS("50000 POINTS",R.drawable.icon_achieve_full_50000points,R.drawable.icon_achieve_full_50000points_disabled,R.drawable.icon_achieve_full_50000points,R.drawable.icon_achieve_full_50000points_reward),
	HAT_TRICK("HAT TRICK",R.drawable.icon_achieve_full_hattrick,R.drawable.icon_achieve_full_hattrick_disabled,R.drawable.icon_achieve_full_hattrick,R.drawable.icon_achieve_full_hattrick_reward),
	/**
	 * The id text is "100000 POINTS", so lookups must use that string and not the constant name.
	 */
	LAKH_POINTS("100000 POINTS",R.drawable.icon_achieve_full_100000points,R.drawable.icon_achieve_full_100000points_disabled,R.drawable.icon_achieve_full_100000points,R.drawable.icon_achieve_full_100000points_reward),
	COMEBACK_KID("COMEBACK KID",R.drawable.icon_achieve_full_comebackkid,R.drawable.icon_achieve_full_comebackkid_disabled,R.drawable.icon_achieve_full_comebackkid,R.drawable.icon_achieve_full_comebackkid_reward),
	MIGHTY_ALL_ROUNDER("MIGHTY ALL ROUNDER",R.drawable.icon_achieve_full_mightyallrounder,R.drawable.icon_achieve_full_mightyallrounder_disabled,R.drawable.icon_achieve_full_mightyallrounder,R.drawable.icon_achieve_full_mightyallrounder_reward),
	GOLD_BUZZER("GOLD BUZZER", R.drawable.icon_achieve_full_goldbuzzer,R.drawable.icon_achieve_full_goldbuzzer_disabled,R.drawable.icon_achieve_full_goldbuzzer,R.drawable.icon_achieve_full_goldbuzzer_reward),
	SILVER_BUZZER("SILVER BUZZER",R.drawable.icon_achieve_full_silverbuzzer,R.drawable.icon_achieve_full_silverbuzzer_disabled,R.drawable.icon_achieve_full_silverbuzzer,R.drawable.icon_achieve_full_silverbuzzer_reward),
	BRONZE_BUZZER("BRONZE BUZZER",R.drawable.icon_achieve_full_bronzebuzzer,R.drawable.icon_achieve_full_bronzebuzzer_disabled,R.drawable.icon_achieve_full_bronzebuzzer,R.drawable.icon_achieve_full_bronzebuzzer_reward),
	NO_SECOND_CHANCE("NO SECOND CHANCE",R.drawable.icon_achieve_full_nosecondchance,R.drawable.icon_achieve_full_nosecondchance_disabled,R.drawable.icon_achieve_full_nosecondchance,R.drawable.icon_achieve_full_nosecondchance_reward),
	STEADY_PERFORMAER("STEADY PERFORMER",R.drawable.icon_achieve_full_steadyperformer,R.drawable.icon_achieve_full_steadyperformer_disabled,R.drawable.icon_achieve_full_steadyperformer,R.drawable.icon_achieve_full_steadyperformer_reward),
	/**
	 * ZERO_ERROR and ORATOR reuse the active drawable as their reward drawable, unlike the other
	 * constants, which have a separate reward image.
	 */
	ZERO_ERROR("ZERO ERROR",R.drawable.icon_achieve_full_zeroerror,R.drawable.icon_achieve_full_zeroerror_disabled,R.drawable.icon_achieve_full_zeroerror,R.drawable.icon_achieve_full_zeroerror),
	ORATOR("ORATOR",R.drawable.icon_achieve_full_orator,R.drawable.icon_achieve_full_orator_disabled, R.drawable.icon_achieve_full_orator,R.drawable.icon_achieve_full_orator);

	/**
	 * Resource ids for the four visual states, in the same order as the constructor arguments
	 * after the id.
	 */
	private int activeDrawable,disabledDrawable, smallDrawable, rewardDrawable;
	/**
	 * The display text used for matching in getEnum; it has spaces and upper case, e.g. "HAT
	 * TRICK".
	 */
	private String id;
	private EnumAchievement(String id, int activeDrawable, int disabledDrawable, int smallDrawable, int rewardDrawable){
		this.id=id;
		this.activeDrawable=activeDrawable;
		this.disabledDrawable=disabledDrawable;
		this.smallDrawable=smallDrawable;
		this.rewardDrawable=rewardDrawable;
	}
	public int getRewardDrawable() {
		return rewardDrawable;
	}

	public String getId() {
		return id;
	}
	public int getActiveDrawable() {
		return activeDrawable;
	}
	public int getDisabledDrawable() {
		return disabledDrawable;
	}
	public int getSmallDrawable(){
		return smallDrawable;
	}

	/**
	 * Scans constants in declaration order and compares ids ignoring case, so "hat trick" gives
	 * HAT_TRICK. An unknown or null id falls back to ALL_ROUND, which means a caller cannot tell
	 * an unrecognised id from a real all-rounder achievement.
	 */
	public static EnumAchievement getEnum(String id){
		for(EnumAchievement achieve:EnumAchievement.values()){
			if(achieve.id.equalsIgnoreCase(id))return achieve;
		}
		return ALL_ROUND;
	}
}
