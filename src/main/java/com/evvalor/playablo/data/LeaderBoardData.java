/*
 * One leaderboard row for a child, also usable as a child-home item through ChildHomeDataProxy.
 * Its fields are set once, and a default profile drawable is derived from the gender.
 */
package com.evvalor.playablo.data;

public class LeaderBoardData implements ChildHomeDataProxy{
	private String city, childId, childName, gender, profileImage, school;
	private int rank, points;
	private int drawableProfileDefault;
	
	/**
	 * Argument order differs from the field list: profileImage comes before childName, and school
	 * comes last.
	 */
	public LeaderBoardData(String childId, String gender, String profileImage, String childName, String city, int rank, int points, String school){
		this.childId=childId;
		this.gender=gender;
		this.profileImage=profileImage;
		this.childName=childName;
		this.city=city;
		this.rank=rank;
		this.points=points;
		this.school=school;
		// Goes through CommonData.GENDER, so an unknown or null gender still gets the male default
		// drawable.
		drawableProfileDefault=CommonData.GENDER.getGender(gender).getDrawable();
	}

	public String getSchool() {
		return school;
	}

	public int getDrawableProfileDefault() {
		return drawableProfileDefault;
	}

	public String getChildId() {
		return childId;
	}

	public String getGender() {
		return gender;
	}

	public String getProfileImage() {
		return profileImage;
	}

	public int getRank() {
		return rank;
	}

	public int getPoints() {
		return points;
	}

	public String getChildName() {
		return childName;
	}

	public String getCity() {
		return city;
	}

	@Override
	public int getChildHomeScreenDisplayType() {
		// Fixed value for every leaderboard row.
		return 3;
	}
	

}
