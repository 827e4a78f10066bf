/*
 * A single-choice question view built on the shared multiple-choice base. mcqPrevSelectedIndex
 * holds the one chosen option index, and clicks keep it and mapSelectedOptionsButtons in step
 * while moving the submit bar to SUBMIT. On submit, calculateMultiChoiseResult compares that index
 * with mcqRightAnswerIndex, records the chosen option id in userEnteredAnswer and colours the
 * buttons.
 */
package com.evvalor.playablo.quiz.views;

import android.content.Context;
import android.util.AttributeSet;

import com.evvalor.playablo.R;
import com.evvalor.playablo.data.EnumSubmitBtnStatus;
import com.evvalor.playablo.quiz.views.OptionBtnBase.EnumQuestionOptionStatus;

public class QuizViewMCQ extends QuizViewMultiChoiseBase {
	
	public QuizViewMCQ(Context context, String subjectName) {
		this(context, null, subjectName);
	}

	public QuizViewMCQ(Context context, AttributeSet attrs, String subjectName) {
		super(context, attrs, subjectName);
	}

	@Override
	public void onOptionsBind() {
		// Reset on each bind so that no option counts as selected; -1 matches no option index.
		this.mcqPrevSelectedIndex = -1;
	}

	@Override
	public boolean calculateMultiChoiseResult(boolean showAnswer) {
		boolean isRightAnswer = true;
		
		// Highlight the right and wrong choice if user has submitted
		// When submit clicked, selected option will be with mcqPrevSelectedIndex
		try {
			// Null when nothing was selected, so every highlight below checks for null.
			MultipleChoiceOptionBtn selectedButton = this.mapSelectedOptionsButtons.get(this.mcqPrevSelectedIndex);
			
			if(this.mapAllOptionsButtons.containsKey(mcqPrevSelectedIndex)) {
				OptionData optionData = (OptionData) this.mapAllOptionsButtons.get(mcqPrevSelectedIndex).getTag(R.id.mmcq_tag_option_data);
				// The answer is recorded as the chosen option's id, not its position.
				userEnteredAnswer = "" + optionData.getId();
			}
			
			if(mcqPrevSelectedIndex==mcqRightAnswerIndex) {						
				// User selected right answer, highlight the selected answer as green
				if(selectedButton!=null)
					selectedButton.setHightlight(EnumQuestionOptionStatus.RIGHT);
			}
			else {
				isRightAnswer = false;
				
				// User selected wrong answer, highlight the selected answer as red
				if(selectedButton!=null) {
					// A wrong choice is shown red unless both showAnswer and isReviewType are
					// true, in which case it returns to normal and only the right answer stands
					// out.
					if(showAnswer==false || isReviewType==false) {
						selectedButton.setHightlight(EnumQuestionOptionStatus.WRONG);
					}
					else if(showAnswer==true && isReviewType == true) {
						selectedButton.setHightlight(EnumQuestionOptionStatus.NORMAL);
					}
					else {
						selectedButton.setHightlight(EnumQuestionOptionStatus.WRONG);
					}
				}
				
				// Highlight the right answer on green
				if(showAnswer) {
					// Only reached on a wrong or missing choice, so the right answer is coloured
					// green only when the user missed it.
					MultipleChoiceOptionBtn rightAnswerButton = this.mapAllOptionsButtons.get(mcqRightAnswerIndex);
					
					if(rightAnswerButton!=null)
						rightAnswerButton.setHightlight(EnumQuestionOptionStatus.RIGHT);
				}
			}
		}
		catch(Throwable t) {
		}
		
		// Any Throwable above is swallowed, so the result is whatever was reached before it; it
		// starts as true.
		return isRightAnswer;
	}

	@Override
	public void onOptionBtnClick(MultipleChoiceOptionBtn button, int selectedIndex, int totalOptions) {
		// Clear previously selected option if any 
		if(this.mapSelectedOptionsButtons.containsKey(mcqPrevSelectedIndex) && mcqPrevSelectedIndex!=selectedIndex) {
			this.mapSelectedOptionsButtons.get(mcqPrevSelectedIndex).setHightlight(EnumQuestionOptionStatus.NORMAL);
			this.mapSelectedOptionsButtons.remove(selectedIndex);
		}
		
		// Clicking the option already chosen changes nothing.
		if(mcqPrevSelectedIndex!=selectedIndex) {
			this.quizPlayListener.setSubmitButtonStatus(EnumSubmitBtnStatus.SUBMIT);
			button.setHightlight(EnumQuestionOptionStatus.SELECTED);
			this.mapSelectedOptionsButtons.put(selectedIndex, button);
		}
		
		// Remembered for the next click and for calculateMultiChoiseResult.
		mcqPrevSelectedIndex = selectedIndex;
	}

	@Override
	public void onOptionsDisplayed() {
		if(this.quizPlayListener!=null)
			this.quizPlayListener.setSubmitButtonStatus(EnumSubmitBtnStatus.SELECT_OPTION);
	}
}
