/*
 * Groups the comments on one quiz. It holds the quiz id, type and mode, creation time, the child,
 * the subject, topic, skill and level, a comment count, the comment list, one comment picked for
 * display and a subject Drawable. CommentItem is the element type both for the list and for the
 * picked comment. All values come from the constructor and are only read back.
 */
package com.evvalor.playablo.data;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class CommentsData {

	private int quizId;
	private String type;
	private CommonData.QuizModeType quizType;
	private String createdTime;
	private ChildDetail childDetail;
	private int subjectId;
	private String subjectName;
	private int topicId;
	private String topicName;
	private int skillId;
	private String skillName;
	private int levelNo;
	/**
	 * totalComments is stored separately and is not derived from the list size, so the two can
	 * differ.
	 */
	private int totalComments;
	/**
	 * The constructor always overwrites this empty list with its argument, so the field becomes
	 * null if null is passed.
	 */
	private ArrayList<CommentItem> arrComments = new ArrayList<CommentsData.CommentItem>();
	private CommentItem commentItemToDisplay;
	private Drawable subjectDrawable;


	/**
	 * CommentItem is a static nested class, so items can be created without a CommentsData
	 * instance. Its four fields are public and can be changed directly.
	 */
	public static class CommentItem {

		public CommentItem(int commentId, String from,String commentedDate, String comment) {
			this.commentId = commentId;
			this.from = from;
			this.commentedDate = commentedDate;
			this.comment = comment;
		}

		public int commentId;
		public String from;
		public String commentedDate;
		public String comment;
	}


	public CommentsData(int quizId,String type,CommonData.QuizModeType quizType,String createdTime,ChildDetail childDetail,int subjectId, String subjectName,int topicId,String topicName,int skillId,String skillName,int levelNo, int totalComments,ArrayList<CommentItem> arrComments,CommentItem commentItemToDisplay,Drawable subjectDrawable) {
		super();
		this.quizId = quizId;
		this.type = type;
		this.quizType = quizType;
		this.createdTime = createdTime;
		this.childDetail = childDetail;
		this.subjectId = subjectId;
		this.subjectName = subjectName;
		this.topicId = topicId;
		this.topicName = topicName;
		this.skillId = skillId;
		this.skillName = skillName;
		this.levelNo = levelNo;
		this.totalComments = totalComments;
		this.arrComments = arrComments;
		this.commentItemToDisplay = commentItemToDisplay;
		this.subjectDrawable = subjectDrawable;
	}
	
	public Drawable getSubjectDrawable() {
		return subjectDrawable;
	}
	
	public CommentItem getCommentItemToDisplay() {
		return commentItemToDisplay;
	}

	public int getQuizId() {
		return quizId;
	}

	public String getType() {
		return type;
	}
	
	public CommonData.QuizModeType getQuizType() {
		return quizType;
	}
	
	public String getCreatedTime() {
		return createdTime;
	}

	public ChildDetail getChildDetail() {
		return childDetail;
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

	public int getSkillId() {
		return skillId;
	}

	public String getSkillName() {
		return skillName;
	}

	public int getLevelNo() {
		return levelNo;
	}

	public int getTotalComments() {
		return totalComments;
	}

	public ArrayList<CommentItem> getArrComments() {
		return arrComments;
	}

}
