/*
 * Holds either a subject group or a single badge. The two-argument constructor sets only the
 * subject name and the child list, and the five-argument one sets only the badge fields. Fields
 * left unset stay null or zero, so a reader must know which form it holds before calling getters.
 */
package com.evvalor.playablo.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializing an instance also writes the nested child list, so every field type must stay
 * serializable.
 */
public class AchievementData implements Serializable{
	private static final long serialVersionUID = 1L;
	private String imgUrl;
	private String description;
	private String badgeTitle;
	private int badgeCount;
	private EnumAchievement enumAchievement;
	private String subjectName;
	private ArrayList<AchievementData> arrChildren;
	
	public AchievementData(String subjectName,ArrayList<AchievementData> arrChildren) {
		this.subjectName = subjectName;
		this.arrChildren = arrChildren;
	}
	
	public AchievementData(String imgUrl,String description, String badgeTitle, int badgeCount,EnumAchievement enumAchievement){
		this.imgUrl = imgUrl;
		this.description = description;
		this.badgeTitle = badgeTitle;
		this.badgeCount = badgeCount;
		this.enumAchievement = enumAchievement;
	}
	
	public EnumAchievement getEnumAchievement() {
		return enumAchievement;
	}

	public ArrayList<AchievementData> getArrChildren() {
		return arrChildren;
	}
	
	public String getSubjectName() {
		return subjectName;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public String getDescription() {
		return description;
	}

	public String getBadgeTitle() {
		return badgeTitle;
	}

	public int getBadgeCount() {
		return badgeCount;
	}
}
