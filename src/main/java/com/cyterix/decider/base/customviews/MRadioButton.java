/*
 * Radio button that applies a background selector and a named font, both taken from the shared
 * MTextView styleable attributes when inflated.
 */
package com.cyterix.decider.base.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.cyterix.decider.base.R;

public class MRadioButton extends RadioButton {

	private Context mContext;

	public MRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		final TypedArray a = mContext.getTheme().obtainStyledAttributes(attrs,
				R.styleable.MTextView, 0, 0);
		CustomViewUtils.setBackGroundSelector(this, a);
		String fontName = a.getString(R.styleable.MTextView_font_name);
		// Font lookup runs only outside the layout editor preview.
		if (!isInEditMode())
			setFontType(fontName);
		a.recycle();
	}

	/**
	 * Can be called later to swap the font, using this view's stored context.
	 */
	public void setFontType(String fontType) {
		FontFactory.setFont(mContext, this, fontType);
	}

}
