/*
 * Serializable value holder for one skill and its subject, topic, grade and package price. Its
 * fields are set once in the constructor and only read afterwards.
 */
package com.evvalor.playablo.data;

import java.io.Serializable;

public class DeepLinkSkillData implements Serializable {
	private int skillId;
	private String skillName, topicName, subjectName, gradeName, skillFunName;
	private int subjectId, topicId, gradeId;
	private double packagePrice;

	/**
	 * Positional arguments do not follow field grouping: price comes third, and gradeName comes
	 * before gradeId, so callers must keep this exact order.
	 */
	public DeepLinkSkillData(int skillId, String skillName, double packagePrice, int subjectId, String subjectName, int topicId, String topicName, String gradeName, int gradeId, String skillFunName){
		this.skillId=skillId;
		this.skillName=skillName;
		this.packagePrice=packagePrice;
		this.subjectId=subjectId;
		this.subjectName=subjectName;
		this.topicId=topicId;
		this.topicName=topicName;
		this.gradeName=gradeName;
		this.gradeId=gradeId;
		this.skillFunName=skillFunName;
	}

	public int getSkillId() {
		return skillId;
	}

	public String getSkillName() {
		return skillName;
	}

	public double getPackagePrice() {
		return packagePrice;
	}

	public int getSubjectId() {
		return subjectId;
	}

	public String getSubjectName() {
		return subjectName;
	}

	public int getTopicId() {
		return topicId;
	}

	public String getTopicName() {
		return topicName;
	}

	public String getGradeName() {
		return gradeName;
	}

	public int getGradeId() {
		return gradeId;
	}

	public String getSkillFunName() {
		return skillFunName;
	}
}
