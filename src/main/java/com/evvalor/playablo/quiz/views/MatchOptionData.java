package com.evvalor.playablo.quiz.views;

/**
 * One item of a match question. A left item's correct answer is the id of its right item and
 * a right item's is the id of its left item; the current link is set when the user draws a line.
 */
public class MatchOptionData {
	public static final int NOT_LINKED = -1;

	private int id;
	private String label;
	private OptionBtnBase.EnumOptionType optionType;
	private int correctAnswerId;
	private boolean isLeftSide;
	private int currentLinkedAnswerId = NOT_LINKED;

	public MatchOptionData(int id, String label, OptionBtnBase.EnumOptionType optionType, int correctAnswerId, boolean isLeftSide) {
		this.id = id;
		this.label = label;
		this.optionType = optionType;
		this.correctAnswerId = correctAnswerId;
		this.isLeftSide = isLeftSide;
	}

	public int getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public OptionBtnBase.EnumOptionType getOptionType() {
		return optionType;
	}

	public int getCorrectAnswerId() {
		return correctAnswerId;
	}

	public boolean isLeftSide() {
		return isLeftSide;
	}

	public int getCurrentLinkedAnswerId() {
		return currentLinkedAnswerId;
	}

	public void setCurrentLinkedAnswerId(int currentLinkedAnswerId) {
		this.currentLinkedAnswerId = currentLinkedAnswerId;
	}
}
