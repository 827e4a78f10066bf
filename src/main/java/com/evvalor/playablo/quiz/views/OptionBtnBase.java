package com.evvalor.playablo.quiz.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.evvalor.playablo.R;
import com.cyterix.decider.base.utils.ImageUtils;
import com.cyterix.decider.base.utils.Utils;

import io.github.kexanie.library.MathView;

/**
 * Base of the quiz option buttons: an option shows either a text (LaTeX/HTML) or an image,
 * and is highlighted according to its {@link EnumQuestionOptionStatus}.
 */
public abstract class OptionBtnBase extends RelativeLayout {

	/** Kind of content of an option, from the "source_type" of the option json */
	public enum EnumOptionType {
		TEXT("text"), IMG("image");

		private String sourceType;

		private EnumOptionType(String sourceType) {
			this.sourceType = sourceType;
		}

		public static EnumOptionType getOptionType(String sourceType) {
			for (EnumOptionType type : EnumOptionType.values()) {
				if (type.sourceType.equalsIgnoreCase(sourceType) || type.name().equalsIgnoreCase(sourceType)) {
					return type;
				}
			}
			return TEXT;
		}
	}

	public enum EnumQuestionOptionStatus {
		NORMAL, SELECTED, RIGHT, WRONG
	}

	protected ImageView indicatorImage;
	protected ImageView optionImg;
	protected MathView tvName;
	protected EnumOptionType optionType = EnumOptionType.TEXT;

	public OptionBtnBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.quiz_option_btn, this);
		indicatorImage = (ImageView) findViewById(R.id.indicatorImage);
		optionImg = (ImageView) findViewById(R.id.optionImg);
		tvName = (MathView) findViewById(R.id.tvName);
	}

	/** Drawable id for the given status, -1 for none */
	public abstract int getHighlightDrawable(EnumQuestionOptionStatus status);

	/** The view that takes the highlight drawable */
	public abstract View getBackgroundView();

	public void setHightlight(EnumQuestionOptionStatus status) {
		int drawableId = getHighlightDrawable(status);
		ImageUtils.setBackgroundDrawable(getBackgroundView(), drawableId == -1 ? null : getDrawable(drawableId));
	}

	protected Drawable getDrawable(int resId) {
		return getResources().getDrawable(resId);
	}

	/** The whole option takes the touches, not the web view showing its text */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return true;
	}

	/** Shows the option's text (LaTeX/HTML, large on tablets) or its image. */
	protected void showContent(String text, EnumOptionType type, boolean largeText) {
		if (type == EnumOptionType.IMG) {
			Glide.with(getContext()).load(text).into(optionImg);
			optionImg.setVisibility(VISIBLE);
			tvName.setVisibility(INVISIBLE);
		} else {
			tvName.setText(Utils.getLatexCenterString(text, largeText));
			tvName.setVisibility(VISIBLE);
			optionImg.setVisibility(INVISIBLE);
		}
		optionType = type;
	}

	/** The highlight of the MCQ and match options (the order option has its own). */
	protected static int optionHighlight(EnumQuestionOptionStatus status) {
		switch (status) {
			case SELECTED:
				return R.drawable.btn_order_bg_selected;
			case RIGHT:
				return R.drawable.btn_order_bg_right;
			case WRONG:
				return R.drawable.btn_order_bg_wrong;
			default:
				return R.drawable.btn_multiple_bg_normal;
		}
	}
}
