/*
 * Mutable holder for one subject as shown to a child: id, name, type, URL, a colour int, a topic
 * list kept as raw JSON text, unlock level, price and remaining days. Every field is set by the
 * constructor and has a plain getter and setter, with no checks or derived values.
 */
package com.evvalor.playablo.data;

public class ChildSubjectData {

	private int subjectId; 
	private String subjectName;
	private String subjectType;
	private String subjectUrl; 
	/**
	 * color is a plain int with no range check, and any value passes through unchanged.
	 */
	private int color;
	/**
	 * Topics stay as an unparsed JSON string. Decoding it is up to the reader, and
	 * setJsonStringTopic replaces the whole string.
	 */
	private String jsonStringTopic;
	private int unlockLevel;
	private int subjectPrice;
	private int subjectRemainingDays;
	
	public ChildSubjectData(int subjectId, String subjectName,String subjectType,String subjectUrl, int color,String jsonStringTopic,int unlockLevel, int subjectPrice, int subjectRemainingDays){
		super();
		this.subjectId = subjectId;
		this.subjectName = subjectName;
		this.subjectType = subjectType;
		this.subjectUrl = subjectUrl;
		this.color = color;
		this.jsonStringTopic = jsonStringTopic;
		this.unlockLevel = unlockLevel;
		this.subjectPrice = subjectPrice;
		this.subjectRemainingDays = subjectRemainingDays;
	}

	public int getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(int subjectId) {
		this.subjectId = subjectId;
	}

	public String getSubjectName() {
		return subjectName;
	}

	public void setSubjectName(String subjectName) {
		this.subjectName = subjectName;
	}

	public String getSubjectType() {
		return subjectType;
	}

	public void setSubjectType(String subjectType) {
		this.subjectType = subjectType;
	}

	public String getSubjectUrl() {
		return subjectUrl;
	}

	public void setSubjectUrl(String subjectUrl) {
		this.subjectUrl = subjectUrl;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public String getJsonStringTopic() {
		return jsonStringTopic;
	}

	public void setJsonStringTopic(String jsonStringTopic) {
		this.jsonStringTopic = jsonStringTopic;
	}

	public int getUnlockLevel() {
		return unlockLevel;
	}

	public void setUnlockLevel(int unlockLevel) {
		this.unlockLevel = unlockLevel;
	}

	public int getSubjectPrice() {
		return subjectPrice;
	}

	public void setSubjectPrice(int subjectPrice) {
		this.subjectPrice = subjectPrice;
	}

	public int getSubjectRemainingDays() {
		return subjectRemainingDays;
	}

	public void setSubjectRemainingDays(int subjectRemainingDays) {
		this.subjectRemainingDays = subjectRemainingDays;
	}
	
}
