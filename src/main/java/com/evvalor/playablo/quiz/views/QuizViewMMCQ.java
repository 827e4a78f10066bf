/*
 * A multiple-answer question view built on the shared multiple-choice base. Clicks toggle options
 * in mapSelectedOptionsButtons, and the submit bar turns to SUBMIT once the selection reaches the
 * count passed as totalOptions. On submit, calculateMultiChoiseResult colours each chosen option
 * by its OptionData, shows missed right answers, and joins the chosen ids into userEnteredAnswer.
 */
package com.evvalor.playablo.quiz.views;

import android.content.Context;
import android.util.AttributeSet;

import com.evvalor.playablo.R;
import com.evvalor.playablo.data.EnumSubmitBtnStatus;
import com.evvalor.playablo.quiz.views.OptionBtnBase.EnumQuestionOptionStatus;

import java.util.Iterator;
import java.util.Map.Entry;

public class QuizViewMMCQ extends QuizViewMultiChoiseBase {
	public String subjectName;

	public QuizViewMMCQ(Context context, String subjectName) {
		this(context, null, subjectName);
	}

	public QuizViewMMCQ(Context context, AttributeSet attrs, String subjectName) {
		super(context, attrs, subjectName);
	}

	@Override
	public void onOptionsBind() {
		// Nothing to do here
	}

	@Override
	public boolean calculateMultiChoiseResult(boolean showAnswer) {
		// Any wrong pick or any right option left unpicked makes this false.
		boolean isRightAnswer = true;
		
		// Higlight the selected option
		Iterator<Entry<Integer, MultipleChoiceOptionBtn>> iterator =  this.mapSelectedOptionsButtons.entrySet().iterator();
		
		while(iterator.hasNext()) {
			Entry<Integer, MultipleChoiceOptionBtn> mapEntry = iterator.next();
			MultipleChoiceOptionBtn optionButton = mapEntry.getValue(); 
			OptionData optionData = (OptionData) optionButton.getTag(R.id.mmcq_tag_option_data);
			// Ids are joined in the map's iteration order: ids 4 and 7 give "4,7," and the
			// trailing comma is removed below.
			userEnteredAnswer += optionData.getId() + ",";
			
			if(optionData.isRightAnswer()) {
				optionButton.setHightlight(EnumQuestionOptionStatus.RIGHT);
			}
			else {
				// A wrong pick is shown red unless both showAnswer and isReviewType are true, in
				// which case it returns to normal.
				if(showAnswer==false || isReviewType==false) {
					optionButton.setHightlight(EnumQuestionOptionStatus.WRONG);
				}
				else if(showAnswer==true && isReviewType == true) {
					optionButton.setHightlight(EnumQuestionOptionStatus.NORMAL);
				}
				else {
					optionButton.setHightlight(EnumQuestionOptionStatus.WRONG);
				}
				
				isRightAnswer = false;
			}
		}
		
		if(userEnteredAnswer.endsWith(",")) {
			userEnteredAnswer = userEnteredAnswer.substring(0, userEnteredAnswer.lastIndexOf(","));
		}
		
		// Higlight the right option other than selected option
		iterator =  this.mapAllOptionsButtons.entrySet().iterator();
		
		while(iterator.hasNext()) {
			Entry<Integer, MultipleChoiceOptionBtn> mapEntry = iterator.next();
			MultipleChoiceOptionBtn optionButton = mapEntry.getValue();
			OptionData optionData = (OptionData) optionButton.getTag(R.id.mmcq_tag_option_data);
			int optionIndex = mapEntry.getKey();
			
			// Skips options that were picked and options that are not right, leaving right answers
			// the user missed.
			if(this.mapSelectedOptionsButtons.containsKey(optionIndex) || optionData.isRightAnswer()==false) {
				continue;
			}
			
			// With right options 1 and 3 and only 1 picked, option 3 reaches here and the answer
			// counts as wrong even though nothing wrong was picked.
			isRightAnswer = false;
			
			if(showAnswer) {
				optionButton.setHightlight(EnumQuestionOptionStatus.RIGHT);
			}
		}
		
		return isRightAnswer;
	}

	@Override
	public void onOptionBtnClick(MultipleChoiceOptionBtn button, int selectedOptionId, int totalOptions) {
		// When new option is clicked, unhighlight all selected options and clear the selection map if user has picked all allowed options
		if(this.mapSelectedOptionsButtons.size()==totalOptions) {
			// This walks keys 0 up to the option count, so it only finds selections keyed by those
			// positions.
			for(int counter=0; counter<this.mapAllOptionsButtons.size(); counter++) {
				if(this.mapSelectedOptionsButtons.containsKey(counter)) {
					MultipleChoiceOptionBtn optionSelected = this.mapSelectedOptionsButtons.get(counter);
					optionSelected.setHightlight(EnumQuestionOptionStatus.NORMAL);
				}
			}
			
			this.mapSelectedOptionsButtons.clear();
		}
		
		
		// Once option is selected by user, add them to the map with its index as key
		// Highlight the current button, if user again click the same button, remove the button from selected option map
		if(this.mapSelectedOptionsButtons.containsKey(selectedOptionId)) {
			this.mapSelectedOptionsButtons.get(selectedOptionId).setHightlight(EnumQuestionOptionStatus.NORMAL);
			this.mapSelectedOptionsButtons.remove(selectedOptionId);	
		}
		else {
			this.mapSelectedOptionsButtons.put(selectedOptionId, button);
			button.setHightlight(EnumQuestionOptionStatus.SELECTED);
		}
		
		// With totalOptions 2, one pick keeps the bar at SELECT_OPTION and a second pick turns it
		// to SUBMIT.
		EnumSubmitBtnStatus submitBtnStatus = (this.mapSelectedOptionsButtons.size()<totalOptions)? EnumSubmitBtnStatus.SELECT_OPTION : EnumSubmitBtnStatus.SUBMIT;
		this.quizPlayListener.setSubmitButtonStatus(submitBtnStatus);
	}

	@Override
	public void onOptionsDisplayed() {
		// Set when the options first appear, before any pick is made.
		if(this.quizPlayListener!=null)
			this.quizPlayListener.setSubmitButtonStatus(EnumSubmitBtnStatus.SELECT_MULTIPLE_OPTIONS);
	}	
}
