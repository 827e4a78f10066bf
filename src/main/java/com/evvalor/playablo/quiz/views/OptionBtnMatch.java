package com.evvalor.playablo.quiz.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.evvalor.playablo.R;

/**
 * Option of a match question: a card with a round handle on its inner side (right edge for
 * the left column, left edge for the right column). Lines are drawn from handle to handle
 * by {@link MatchLineDrawView}, which also paints the handle circles.
 */
public class OptionBtnMatch extends OptionBtnBase {
	private View cardView;

	public OptionBtnMatch(Context context, AttributeSet attrs, boolean isLeftSide) {
		super(context, attrs);

		int diameter = getResources().getDimensionPixelSize(R.dimen.quiz_match_option_circle_diameter);
		// Options are stacked in the LinearLayout columns of the match view, each of one height
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				getResources().getDimensionPixelSize(R.dimen.quiz_match_option_height)));

		// The handle, on the inner side of the card
		LayoutParams handleParams = new LayoutParams(diameter, diameter);
		handleParams.addRule(CENTER_VERTICAL);
		handleParams.addRule(isLeftSide ? ALIGN_PARENT_RIGHT : ALIGN_PARENT_LEFT);
		indicatorImage.setLayoutParams(handleParams);

		// The card, the text and the image take the rest of the width, beside the handle
		int sideRule = isLeftSide ? LEFT_OF : RIGHT_OF;
		cardView = new View(context);
		LayoutParams cardParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		cardParams.addRule(sideRule, R.id.indicatorImage);
		addView(cardView, 0, cardParams);

		for (View content : new View[]{tvName, optionImg}) {
			LayoutParams contentParams = (LayoutParams) content.getLayoutParams();
			contentParams.removeRule(CENTER_IN_PARENT);
			contentParams.addRule(CENTER_VERTICAL);
			contentParams.addRule(sideRule, R.id.indicatorImage);
		}

		setHightlight(EnumQuestionOptionStatus.NORMAL);
	}

	public void displayDetails(String text, EnumOptionType type, boolean isRightAnsView) {
		showContent(text, type, getResources().getBoolean(R.bool.isTablet));
	}

	@Override
	public int getHighlightDrawable(EnumQuestionOptionStatus status) {
		return optionHighlight(status);
	}

	@Override
	public View getBackgroundView() {
		return cardView;
	}

	/** The handle takes its own touches, to start a line */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}
}
