/*
 * Spinner that applies a background selector from the shared MTextView styleable attributes when
 * inflated from XML.
 */
package com.cyterix.decider.base.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Spinner;

import com.cyterix.decider.base.R;

public class MSpinner extends Spinner {

	private Context mContext;

	public MSpinner(Context context) {
		this(context, null);
	}

	public MSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		// The layout editor preview and the one-argument constructor, which passes null
		// attributes, both keep the default background.
		if (isInEditMode())
			return;
		if (attrs == null)
			return;
		final TypedArray a = mContext.getTheme().obtainStyledAttributes(attrs,
				R.styleable.MTextView, 0, 0);
		CustomViewUtils.setBackGroundSelector(this, a);
		a.recycle();
	}

}
