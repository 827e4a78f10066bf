/*
 * Draws one or two filled pie wedges that start at the top of the circle and sweep clockwise, in
 * proportion to progress over a maximum. Nothing is drawn until init has been called; init builds
 * the paints and ovals and turns raw values into sweep angles in degrees. setProgress can later
 * recompute the first wedge from a new value.
 */
package com.evvalor.playablo.quiz.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class QuizResultProgressView extends View {
	private int circleSize;
	private int displayProgress;
	private int maxProgress;
	
	private Paint mPaintProgressOne;
	private Paint mPaintProgressTwo;
	
	private RectF mOvalOne;
	private RectF mOvalTwo;
	
	private int progressOne;
	private int progressTwo;
	
	/**
	 * Guards onDraw, because the paints and ovals are null until init runs.
	 */
	private boolean isInitialized = false;
	
	public QuizResultProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void init(int circleSize, int maxProgress, int progreOne, int progressTwo, int colorProgOne, int colorProgTwo) {
		this.isInitialized = true;
		
		this.circleSize = circleSize;
		this.maxProgress = maxProgress;
		this.progressOne = progreOne;
		this.progressTwo = progressTwo;
		
		mPaintProgressOne = new Paint();
		mPaintProgressOne.setAntiAlias(true);
		mPaintProgressOne.setStyle(Paint.Style.FILL);
		mPaintProgressOne.setColor(colorProgOne);
		
		mOvalOne = new RectF(0, 0, circleSize, circleSize);
		
		// Converts the raw value into degrees: 3 of 4 gives 270.
		this.progressOne = (int) (((float)progreOne/(float)maxProgress)*360);
		
		
		// This tests the raw second value stored above: -1 or less leaves the second paint null,
		// so no second wedge is drawn, while 0 still sets one up with a zero sweep.
		if(this.progressTwo>-1) {
			this.mPaintProgressTwo = new Paint();
			this.mPaintProgressTwo.setAntiAlias(true);
			this.mPaintProgressTwo.setStyle(Paint.Style.FILL);
			this.mPaintProgressTwo.setColor(colorProgTwo);
			
			this.mOvalTwo = new RectF(0, 0, circleSize, circleSize);
			
			this.progressTwo = (int) (((float)progressTwo/(float)maxProgress)*360);
		}
		
		invalidate();
	}
	
	/**
	 * Only stores the maximum; the wedge angle is recomputed on the next setProgress.
	 */
	public void setMaxProgress(int maxProgress) {
		this.maxProgress = maxProgress;
	}
	
	/**
	 * Recomputes only the first wedge and redraws; before init, onDraw still draws nothing.
	 */
	public void setProgress(int progress) {
		this.displayProgress = progress;
		this.progressOne = (int) (((float)this.displayProgress/(float)maxProgress)*360);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if(!this.isInitialized)
			return;
		
		
		
		// Draw Progress Circle One
		canvas.drawArc(this.mOvalOne, -90, this.progressOne, true, this.mPaintProgressOne);
		
		// Drawn after the first wedge in the same bounds, so it paints over the first where they
		// overlap.
		if(this.mPaintProgressTwo!=null)
			canvas.drawArc(mOvalTwo, -90, this.progressTwo, true, this.mPaintProgressTwo);
	}
}
