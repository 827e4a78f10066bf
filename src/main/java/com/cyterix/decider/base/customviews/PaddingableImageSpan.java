/*
 * Image span that widens its slot by extra padding on both sides and can force the drawable's
 * width or height in pixels.
 */
package com.cyterix.decider.base.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class PaddingableImageSpan extends ImageSpan {
	private int mExtraPadding = 0;
	private int mHeight = -1;
	private int mWidth = -1;

	public PaddingableImageSpan(Context context, int resourceId,
			int extraPadding, int width, int height) {
		super(context, resourceId);
		mExtraPadding = extraPadding;
		mWidth = width;
		mHeight = height;
	}

	public PaddingableImageSpan(Context context, int resourceId,
			int extraPadding) {
		this(context, resourceId, extraPadding, -1, -1);
	}

	@Override
	public Drawable getDrawable() {
		Drawable d = super.getDrawable();
		// Values of zero or less, including the default -1, keep that dimension; a width of 40
		// sets the right edge to 40.
		if (mHeight > 0 || mWidth > 0) {
			Rect bounds = d.getBounds();
			if (mHeight > 0)
				bounds.bottom = mHeight;
			if (mWidth > 0)
				bounds.right = mWidth;
			d.setBounds(bounds);
		}
		return d;
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end,
			Paint.FontMetricsInt fm) {
		// A 24-pixel drawable with padding 4 reports 24 + 8 = 32.
		return super.getSize(paint, text, start, end, fm) + mExtraPadding * 2;
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end,
			float x, int top, int y, int bottom, Paint paint) {
		// Shifts the image right by one padding and raises the bottom by half of it, using integer
		// division, so padding 5 raises it by 2.
		super.draw(canvas, text, start, end, x + mExtraPadding, top, y, bottom
				- mExtraPadding / 2, paint);
	}
}
