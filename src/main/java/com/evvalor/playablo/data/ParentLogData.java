/*
 * Serializable row for a parent activity log, which is either a full quiz entry or a date header,
 * told apart by isHeader.
 */
package com.evvalor.playablo.data;

import java.io.Serializable;

public class ParentLogData implements Serializable{
	private static final long serialVersionUID = 1L;
	private String date, day, subject, topic, skill, title, mode, modeDisplayText;
	private int points, commentsCount, quizId,subjectDrawable;
	private String fullDisplaySubtitle;
	private boolean isHeader;
	
	/**
	 * Full entry constructor; it marks the row as not a header.
	 */
	public ParentLogData(String date, String day, String subject, String topic, String skill, String title, String mode, int quizId, int points, int commentsCount, int subjectDrawable, String fullDisplaySubtitle, String modeDisplayText){
		this.date=date;
		this.day=day;
		this.subject=subject;
		this.topic=topic;
		this.skill=skill;
		this.title=title;
		this.mode=mode;
		this.quizId=quizId;
		this.points=points;
		this.commentsCount=commentsCount;
		this.subjectDrawable = subjectDrawable;
		this.fullDisplaySubtitle=fullDisplaySubtitle;
		this.modeDisplayText = modeDisplayText;
		
		isHeader=false;
	}
	/**
	 * Header constructor: only date, day and mode are set, so string getters such as getSubject
	 * return null and the numeric getters return 0 for these rows.
	 */
	public ParentLogData(String date, String day, String mode){
		this.date=date;
		this.day=day;
		this.mode=mode;
		
		isHeader=true;
	}
	
	public String getDate() {
		return date;
	}
	public String getDay() {
		return day;
	}
	public String getSubject() {
		return subject;
	}
	public String getTopic() {
		return topic;
	}
	public String getSkill() {
		return skill;
	}
	/**
	 * Check this before reading entry fields, because header rows leave them unset.
	 */
	public boolean isHeader() {
		return isHeader;
	}
	
	public int getPoints() {
		return points;
	}
	
	public int getCommentsCount() {
		return commentsCount;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getMode() {
		return mode;
	}
	
	public String getModeDisplayText() {
		return modeDisplayText;
	}
	
	public int getQuizId() {
		return quizId;
	}

	public int getSubjectDrawable() {
		return subjectDrawable;
	}
	
	public String getFullDisplaySubtitle() {
		return fullDisplaySubtitle;
	}
	
}
