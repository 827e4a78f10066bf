/*
 * Stores a child's profile: id, gender, first name, pass code, achievements and family id, plus
 * city, school, grade, board, birth date, trial state, sound setting, uuid, section and school
 * code. The short constructor fills only the first six fields. Everything else then stays null,
 * zero or false, so code reading school or trial data must know which constructor built the
 * object. Values are only stored and returned, with no setters and no checks.
 */
package com.evvalor.playablo.data;

import java.util.ArrayList;

public class ChildDetail {

private String childId;
private EnumGender gender;
private String firstName;
private String passCode;
private ArrayList<AchievementData> arrAchievementData;
private int familyId;
private int cityId;
private String cityName;
private int schoolId;
private String schoolName;
private int gradeId;
private int boardId;
private String boardName;
/**
 * The birth date is kept as two separate strings, one for display and one for the server. Nothing
 * here converts one into the other.
 */
private String DOBDisplay;
private String DOBServer;
private int remainingDays;
private boolean inTrialMode;
private boolean isSoundEnabled;
private String uuid;
private String sectionName,sectionId;
private String schoolCode;

public ChildDetail(String childId, EnumGender gender,String firstName,String passCode,ArrayList<AchievementData> arrAchievementData, int familyId) {
	super();
	this.childId = childId;
	this.gender = gender;
	this.firstName = firstName;
	this.passCode = passCode;
	this.arrAchievementData = arrAchievementData;
	this.familyId = familyId;
}

/**
 * This constructor takes DOBServer before DOBDisplay, the reverse of the field order. Both are
 * plain Strings, so callers must follow the parameter order or the two values end up swapped.
 */
public ChildDetail(String childId, EnumGender gender,String firstName,String passCode,ArrayList<AchievementData> arrAchievementData, int familyId,int cityId,String cityName, int schoolId, String schoolName,int gradeId,int boardId, String boardName,String DOBServer, String DOBDisplay,int remainingDays,boolean inTrialMode,boolean isSoundEnabled, String uuid,String sectionName,String sectionId,String schoolCode) {
	super();
	this.childId = childId;
	this.gender = gender;
	this.firstName = firstName;
	this.passCode = passCode;
	this.arrAchievementData = arrAchievementData;
	this.familyId = familyId;
	this.cityId = cityId;
	this.cityName = cityName;
	this.schoolId = schoolId;
	this.schoolName = schoolName;
	this.gradeId = gradeId;
	this.boardId = boardId;
	this.boardName = boardName;
	this.DOBDisplay = DOBDisplay;
	this.DOBServer = DOBServer;
	this.remainingDays = remainingDays;
	this.inTrialMode = inTrialMode;
	this.isSoundEnabled = isSoundEnabled;
	this.uuid = uuid;
	this.sectionName = sectionName;
	this.sectionId = sectionId;
	this.schoolCode = schoolCode;
}

	public int getRemainingDays() {
		return remainingDays;
	}
	
	public boolean isInTrialMode() {
		return inTrialMode;
	}

	public String getDOBServer() {
		return DOBServer;
	}

	public String getDOBDisplay() {
		return DOBDisplay;
	}

	public String getBoardName() {
		return boardName;
	}
	
	public int getGradeId() {
		return gradeId;
	}

	public int getBoardId() {
		return boardId;
	}
	
	public int getCityId() {
		return cityId;
	}

	public String getCityName() {
		return cityName;
	}

	public int getSchoolId() {
		return schoolId;
	}

	public String getSchoolName() {
		return schoolName;
	}
	
	public int getFamilyId() {
		return familyId;
	}
	
	public String getChildId() {
		return childId;
	}
	
	public EnumGender getGender() {
		return gender;
	}
	
	public String getFirstName() {
		return firstName;
	}
	
	public String getPasscode() {
		return passCode;
	}
	
	/**
	 * Returns the stored list itself, so a caller that changes it alters this object's
	 * achievements.
	 */
	public ArrayList<AchievementData> getArrAchievementData() {
		return arrAchievementData;
	}

	public String getUuid() {
		return uuid;
	}

	public String getSectionName() {
		return sectionName;
	}

	public String getSectionId() {
		return sectionId;
	}

	public String getSchoolCode() {
		return schoolCode;
	}
	
}
