/*
 * A submit bar whose label and background follow a status value. setBtnStatus picks the text for
 * each status and switches the background between the enabled and disabled drawables, and
 * getBtnStatus reports the last status set.
 */
package com.evvalor.playablo.quiz.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvalor.playablo.R;
import com.evvalor.playablo.data.EnumSubmitBtnStatus;
import com.cyterix.decider.base.utils.ImageUtils;

public class QuizSubmitButton extends RelativeLayout {
	private TextView tvName;
	/**
	 * Null until setBtnStatus is first called.
	 */
	private EnumSubmitBtnStatus status;
	
	public QuizSubmitButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.quiz_btn_submit, this);
		this.tvName = (TextView) this.findViewById(R.id.tvBtnLabel);
	}
	
	public void setBtnStatus(EnumSubmitBtnStatus status) {
		String lblSubmit = "";
		// Only SUBMIT and TAP_TO_CONTINUE get the enabled background; every other status, and any
		// status the switch does not list, gets the disabled one.
		boolean isHightlight = false;
		this.status = status;
		
		// status must not be null, since a switch on a null enum throws NullPointerException; an
		// unlisted status leaves an empty label.
		switch (status) {
			case SELECT_OPTION:
				lblSubmit = "SELECT AN OPTION";
				break;

			case SELECT_MULTIPLE_OPTIONS:
				lblSubmit = "SELECT THE OPTIONS";
				break;

			case SUBMIT:
				lblSubmit = "SUBMIT";
				isHightlight = true;
				break;

			case TAP_TO_CONTINUE:
				lblSubmit = "TAP TO CONTINUE";
				isHightlight = true;
				break;
				
			case ARRANGE:
				lblSubmit = "DRAG THE OPTIONS TO BLANK SPACES";
				break;
				
			case MATCH_THE_FOLLOWING:
				lblSubmit = "MATCH THE FOLLOWING";
				break;

			default:
				break;
		}
		
		this.tvName.setText(lblSubmit);
		this.setHightlight(isHightlight);
	}
	
	public EnumSubmitBtnStatus getBtnStatus() {
		return this.status;
	}
	
	private void setHightlight(boolean isHightlight) {
		// The background is set on the label view, not on this layout.
		ImageUtils.setBackgroundDrawable(this.tvName, getDrawable(isHightlight?R.drawable.btn_quiz_submit_enabled:R.drawable.btn_quiz_submit_disabled));
	}
	
	private Drawable getDrawable(int id) {
		return getResources().getDrawable(id);
	}
}
