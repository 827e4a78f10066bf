package com.evvalor.playablo.quiz.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.evvalor.playablo.R;

/**
 * Option button of the MCQ, MMCQ, order and sort questions: the option text or image on a
 * background showing its status.
 */
public class MultipleChoiceOptionBtn extends OptionBtnBase {

	public MultipleChoiceOptionBtn(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param questionHasImage the question shows an image, so the option takes the lower height
	 */
	public void displayDetails(String text, EnumOptionType type, boolean questionHasImage) {
		boolean isTablet = getResources().getBoolean(R.bool.isTablet);
		showContent(text, type, isTablet);

		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		if (layoutParams != null) {
			layoutParams.height = getResources().getDimensionPixelSize(questionHasImage ? R.dimen.quiz_option_height_with_image : R.dimen.quiz_option_height);
			setLayoutParams(layoutParams);
		}
		setHightlight(EnumQuestionOptionStatus.NORMAL);
	}

	/**
	 * @param questionHasImage the question shows an image (the size of the option is set by its container here)
	 * @param isSelected show the option as selected
	 * @param isSortOption the option sits in the small sort boxes, so its text takes the small size
	 */
	public void displayDetails(String text, EnumOptionType type, boolean questionHasImage, boolean isSelected, boolean isSortOption) {
		boolean isTablet = getResources().getBoolean(R.bool.isTablet);
		showContent(text, type, isTablet && !isSortOption);
		setHightlight(isSelected ? EnumQuestionOptionStatus.SELECTED : EnumQuestionOptionStatus.NORMAL);
	}

	@Override
	public int getHighlightDrawable(EnumQuestionOptionStatus status) {
		return optionHighlight(status);
	}

	@Override
	public View getBackgroundView() {
		return this;
	}
}
