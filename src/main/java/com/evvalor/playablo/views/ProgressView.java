/*
 * Draws a filled bar over the left part of the view, progress / maxProgress of its width clamped
 * to 0..1; init sets the width the view asks for in onMeasure.
 */
package com.evvalor.playablo.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizontal progress bar of a given full width: fills progress / maxProgress of it.
 */
public class ProgressView extends View {
	private int fullWidth;
	private int maxProgress = 1;
	private int progress;
	private Paint progressPaint;

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		progressPaint = new Paint();
		progressPaint.setAntiAlias(true);
		progressPaint.setStyle(Paint.Style.FILL);
		progressPaint.setColor(Color.parseColor("#55bb96"));
	}

	/** @param defaultWidth width in pixels of the full bar */
	public void init(int defaultWidth) {
		this.fullWidth = defaultWidth;
		requestLayout();
		invalidate();
	}

	public void setMaxProgress(int maxProgress) {
		this.maxProgress = maxProgress;
		invalidate();
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Before init the width from the layout stands; after it, the full width is asked for
		// within the parent's limits.
		if (fullWidth > 0) {
			setMeasuredDimension(resolveSize(fullWidth, widthMeasureSpec), getMeasuredHeight());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A zero or negative maximum leaves the bar empty.
		if (maxProgress <= 0) {
			return;
		}
		// Example: progress 3 of 4 on a 200 px view fills 150 px; progress above the maximum fills
		// the whole bar, and negative progress fills nothing.
		float fraction = Math.max(0f, Math.min(1f, (float) progress / (float) maxProgress));
		canvas.drawRect(0, 0, getWidth() * fraction, getHeight(), progressPaint);
	}
}
