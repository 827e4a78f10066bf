/*
 * Linear layout that reads the shared MTextView styleable from its XML attributes only to apply a
 * background selector.
 */
package com.cyterix.decider.base.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.cyterix.decider.base.R;

public class MLinearLayout extends LinearLayout {

	private Context mContext;

	public MLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		final TypedArray a = mContext.getTheme().obtainStyledAttributes(attrs,
				R.styleable.MTextView, 0, 0);
		CustomViewUtils.setBackGroundSelector(this, a);
		// Recycled once the selector is applied, so it must not be read afterwards.
		a.recycle();
	}

}
