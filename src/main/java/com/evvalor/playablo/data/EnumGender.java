/*
 * Gender enum whose constants share one child login drawable.
 */
package com.evvalor.playablo.data;

import com.evvalor.playablo.R;

public enum EnumGender {
	MALE("m", R.drawable.img_child_login),FEMALE("f", R.drawable.img_child_login);
	
	private String genderName;
	private int drawable;
	
	private EnumGender(String genderName, int drawable){
		this.genderName=genderName;
		this.drawable=drawable;
	}
	
	public String getGenderName() {
		return genderName;
	}

	public int getDrawable() {
		return drawable;
	}

	/**
	 * Null gives MALE, and any value other than "m" (ignoring case), such as "x", gives FEMALE.
	 */
	public static EnumGender getGender(String gender){
		if(gender==null)return MALE;
		if(gender.equalsIgnoreCase(MALE.genderName))return MALE;
		return FEMALE;
	}
}
