/*
 * LinearLayout that caps its height at a dp value, given by the maxHeightDp XML attribute or by
 * setMaxHeightDp. On each measure pass it converts that value to pixels and passes an AT_MOST
 * height limit to the normal LinearLayout measuring.
 */
package com.evvalor.playablo.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.evvalor.playablo.R;
import com.cyterix.decider.base.utils.Utils;

public class MaxHeightLinearLayout extends LinearLayout {

	/**
	 * Stays 0 when built by either constructor that reads no attributes.
	 */
	private int maxHeightDp;

	public MaxHeightLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray ty = context.getTheme().obtainStyledAttributes(
				attrs, R.styleable.MaxHeightLinearLayout, 0, 0);

		try {
			maxHeightDp = ty.getInteger(R.styleable.MaxHeightLinearLayout_maxHeightDp, 0);
		} finally {
			ty.recycle();
		}
	}

	public MaxHeightLinearLayout(Context context) {
		super(context);
	}

	public MaxHeightLinearLayout(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int maxHeightInPixels = Utils.dpToPx(maxHeightDp, getContext());

		// Replaces the parent's height spec entirely: for example, a parent offering EXACTLY 800px
		// with a 300px cap still yields AT_MOST 300px.
		int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeightInPixels, MeasureSpec.AT_MOST);

		super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);
	}

	public void setMaxHeightDp(int maxHeightDp) {
		this.maxHeightDp = maxHeightDp;
		invalidate();
	}
}
