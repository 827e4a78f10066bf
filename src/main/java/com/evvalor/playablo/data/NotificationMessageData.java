/*
 * Read-only holder for one notification with its sender name and gender.
 */
package com.evvalor.playablo.data;

public class NotificationMessageData {
	private int id, quizId;
	private String date, notificationText, title, Name,gender;

	/**
	 * The date is kept as the string given, with no parsing.
	 */
	public NotificationMessageData(int id, String date, String notificationText, String title, int quizId, String name,String gender){
		this.id=id;
		this.date=date;
		this.notificationText=notificationText;
		this.title=title;
		this.quizId=quizId;
		Name=name;
		this.gender=gender;
	}
	
	public int getId() {
		return id;
	}
	public String getDate() {
		return date;
	}
	public String getNotificationText() {
		return notificationText;
	}
	public String getTitle() {
		return title;
	}
	public int getQuizId() {
		return quizId;
	}

	public String getName() {
		return Name;
	}

	public String getGender() {
		return gender;
	}
}
