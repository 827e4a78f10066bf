/*
 * Holds one subject's quiz summary for the child home screen. It carries rank, total and remaining
 * quiz counts, icon and subject ids, and a display type that should match a ChildHomeDataProxy
 * code.
 */
package com.evvalor.playablo.data;

public class ChildHomeQuizData implements ChildHomeDataProxy {

	private String subjectName;
	private int rank;
	private int totalQuiz;
	private int remainingQuiz;
	private int subjectIcon;
	private int subjectId;
	private int displayType;
	private String divisionFilter;
	private int totalPlayers;
	
	public ChildHomeQuizData(String subjectName, int rank,int totalQuiz,int remainingQuiz, int subjectIcon,int subjectId,int displayType) {
		// Delegates to the full constructor with a null division filter and zero total players, so
		// those getters return null and 0 for objects built this way.
		this(subjectName, rank, totalQuiz, remainingQuiz, subjectIcon, subjectId, displayType, null, 0);
	}
	
	public ChildHomeQuizData(String subjectName, int rank,int totalQuiz,int remainingQuiz, int subjectIcon,int subjectId,int displayType,String divisionFilter,int totalPlayers) {
		super();
		this.subjectName = subjectName;
		this.rank = rank;
		this.totalQuiz = totalQuiz;
		this.remainingQuiz = remainingQuiz;
		this.subjectIcon = subjectIcon;
		this.subjectId = subjectId;
		this.displayType = displayType;
		this.divisionFilter = divisionFilter;
		this.totalPlayers = totalPlayers;
	}
	
	public int getDisplayType() {
		return displayType;
	}
	
	public String getDivisionFilter() {
		return divisionFilter;
	}
	
	public int getTotalPlayers() {
		return totalPlayers;
	}
	
	public String getSubjectName() {
		return subjectName;
	}
	public int getRank() {
		return rank;
	}	
	public int getTotalQuiz() {
		return totalQuiz;
	}	
	public int getRemainingQuiz() {
		return remainingQuiz;
	}	
	public int getSubjectIcon() {
		return subjectIcon;
	}	
	public int getSubjectId() {
		return subjectId;
	}

	/**
	 * Returns the same displayType field as getDisplayType, so the two methods always agree.
	 */
	@Override
	public int getChildHomeScreenDisplayType() {
		return displayType;
	}
}
