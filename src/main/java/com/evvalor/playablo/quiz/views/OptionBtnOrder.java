/*
 * An option button for ordering questions that shows either an image loaded with Glide or text
 * centred by a LaTeX helper. Its own background is cleared in favour of an indicator image, which
 * getBackgroundView returns and which getHighlightDrawable's drawables are meant for.
 * setOptionBtnHeight resizes the row and, once the button has a measured width, sizes the
 * indicator and option images from it a single time.
 */
package com.evvalor.playablo.quiz.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.evvalor.playablo.R;
import com.cyterix.decider.base.utils.DisplayUtils;
import com.cyterix.decider.base.utils.ImageUtils;
import com.cyterix.decider.base.utils.Utils;

public class OptionBtnOrder extends OptionBtnBase {
	/**
	 * Becomes true only after the indicator and option images have been sized; while the button is
	 * unmeasured it stays false, so a later call tries again.
	 */
	private boolean isOptionParamSet = false;

	public OptionBtnOrder(Context context, AttributeSet attributes) {
		super(context, attributes);
	}
	
	public void setOptionBtnHeight(int height) {
		// The cast requires the parent to be a LinearLayout, otherwise ClassCastException.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.getLayoutParams();
		layoutParams.height = height;
		this.setLayoutParams(layoutParams);
		
		// we have to set indicator image height and width
		if(!isOptionParamSet) {
			int width = this.getWidth();
			
			// A width under 2 px means the button has not been laid out yet, so sizing is put off.
			if(width<2)
				return;
			
			// This is the current laid-out height, which may not yet reflect the height just set
			// above.
			int done = this.getHeight();
			// The indicator is 12dp wider and 11dp taller than the button, and the option image is
			// 22dp narrower than the indicator; at 2 px per dp a 100 px button gives a 124 px
			// indicator and an 80 px image.
			width += DisplayUtils.convertDpToPixel(getContext(), 12f);
			done += DisplayUtils.convertDpToPixel(getContext(), 11f);
			
			RelativeLayout.LayoutParams indicatorImageParams = (android.widget.RelativeLayout.LayoutParams) indicatorImage.getLayoutParams();
			indicatorImageParams.width = width;
			indicatorImageParams.height = done;
			indicatorImage.setLayoutParams(indicatorImageParams);
			
			RelativeLayout.LayoutParams optionImgParams = (android.widget.RelativeLayout.LayoutParams) optionImg.getLayoutParams();
			optionImgParams.width = width - DisplayUtils.convertDpToPixel(getContext(), 22f);
			optionImg.setLayoutParams(optionImgParams);
			
			isOptionParamSet = true;
		}
	}

	public void displayDetails(String text, EnumOptionType type, boolean isRightAnsView) {
		// Image options treat text as the image source and drop the button background; text
		// options hide the image and use the ordering background.
		if(type==EnumOptionType.IMG) {
			Glide.with(this.getContext()).load(text).into(this.optionImg);
			this.optionImg.setVisibility(VISIBLE);
			ImageUtils.setBackgroundDrawable(this, null);
		}
		else {
			boolean isTablet = getResources().getBoolean(R.bool.isTablet);
			this.tvName.setText(Utils.getLatexCenterString(text, isTablet));
			this.optionImg.setVisibility(View.INVISIBLE);
			ImageUtils.setBackgroundDrawable(this, getDrawable(R.drawable.btn_multiple_bg_normal_order));
		}
		
		this.optionType = type;
	}

	public void setText(String text) {
		boolean isTablet = getResources().getBoolean(R.bool.isTablet);
		this.tvName.setText(Utils.getLatexCenterString(text, isTablet));
	}

	@Override
	public int getHighlightDrawable(EnumQuestionOptionStatus status) {
		// Stays -1 for any status other than the three listed.
		int done = -1;
		
		switch (status) {
			case SELECTED:
				done = R.drawable.btn_order_bg_selected;
				break;
			
			case RIGHT:
				done = R.drawable.btn_order_bg_right;
				break;
			
			case WRONG:
				done = R.drawable.btn_order_bg_wrong;
				break;
	
			default:
				break;
		}
		
		// This view's background is indicator image, reset this view's background
		ImageUtils.setBackgroundDrawable(this, null);
		
		return done;
	}

	@Override
	public View getBackgroundView() {
		return this.indicatorImage;
	}

}
