/*
 * Draws a circular countdown: a ring whose colored arc shrinks as the remaining seconds fall, with
 * the remaining whole seconds in the middle. start runs a ValueAnimator from the given seconds
 * down to zero in real time, and each update goes through drawProgress, which stores the sweep,
 * label and color and then invalidates. onDraw paints into an offscreen bitmap and uses bounds set
 * in onSizeChanged, so the view needs a size before its first draw. The arc and text turn red in
 * the last quarter of the time.
 */
package com.evvalor.playablo.quiz.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.concurrent.TimeUnit;

public class CustomTimerView extends View {

    public interface OnTimerEndListener {
        void onEnd(CustomTimerView view);
    }

    private Paint mCirclePaint;
    private Paint mEraserPaint;
    private Paint mSecTextPaint;

    /**
     * Degrees of arc to fill, set as remaining seconds times mMultipler.
     */
    private float mCircleSweepAngle;

    private RectF mCircleOuterBounds;
    private RectF mCircleInnerBounds;

    private String mTextProgress = "0";
    private float mTextX;
    private float mTextY;

    private Bitmap mBitmap;
    private Canvas mCanvas;


    private static final float THICKNESS_SCALE = 0.12f;
    private static final int ARC_START_ANGLE = 270;
    /**
     * mMultipler is degrees per second (360 / total time); mLimit is the remaining-seconds
     * threshold at or below which the color becomes red.
     */
    private float mMultipler,mLimit;
    private ValueAnimator mTimerAnimator;
    private OnTimerEndListener mOnTimerEndListener;
    private int maxTime;

    public CustomTimerView(final Context context) {
        this(context, null);
    }

    public CustomTimerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomTimerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        int color= Color.parseColor("#2ebfca");
        mCirclePaint = new Paint();
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setColor(color);

        mEraserPaint = new Paint();
        mEraserPaint.setAntiAlias(true);
        mEraserPaint.setColor(Color.WHITE);

        mSecTextPaint = new TextPaint();
        mSecTextPaint.setAntiAlias(true);
        mSecTextPaint.setColor(color);
        mSecTextPaint.setTextSize(20 * getResources().getDisplayMetrics().scaledDensity);
    }



    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed for both dimensions, so the view measures square to its width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w != oldw || h != oldh) {
            // The bitmap is only re-created when the size really changes; onDraw draws into it
            // through mCanvas.
            mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mBitmap.eraseColor(Color.TRANSPARENT);
            mCanvas = new Canvas(mBitmap);
        }
        super.onSizeChanged(w, h, oldw, oldh);
        updateBounds();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clear the bitmap, paint a white disc, draw a filled pie wedge from the top clockwise,
        // then cover its center with a smaller white disc so only a ring shows.
        mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        mCanvas.drawOval(mCircleOuterBounds, mEraserPaint);
        mCanvas.drawArc(mCircleOuterBounds, ARC_START_ANGLE, mCircleSweepAngle, true, mCirclePaint);
        mCanvas.drawOval(mCircleInnerBounds, mEraserPaint);

        final float textHalfLength = mSecTextPaint.measureText(mTextProgress) * 0.5f;
        // Ascent is negative, so this shifts the baseline down by 40% of the ascent height to
        // roughly center the digits vertically.
        final float roughCenterOffset = mSecTextPaint.getFontMetrics().ascent * -.4f;
        mTextX = (getWidth() * 0.5f) - textHalfLength;
        mTextY = (getHeight() * 0.5f) + roughCenterOffset;

        canvas.drawBitmap(mBitmap, 0, 0, null);
        canvas.drawText(mTextProgress, mTextX, mTextY, mSecTextPaint);
    }

    private void drawProgress(final float progress,final int color) {
        mCircleSweepAngle = mMultipler * progress;
        // Rounding up means 14.2 remaining seconds shows "15", and the label reads "0" only at
        // zero.
        mTextProgress = String.valueOf((int) Math.ceil(progress));
        mCirclePaint.setColor(color);
        mSecTextPaint.setColor(color);

        // The listener fires when the animator reaches its final value of zero, and also on any
        // call that draws zero, such as stop.
        if( mOnTimerEndListener != null && progress == 0f ) {
            mOnTimerEndListener.onEnd(this);
        }
        invalidate();
    }

    private void updateBounds() {
        // The ring is 12% of the width thick, so a 200 px view gets a 24 px ring.
        final float thickness = getWidth() * THICKNESS_SCALE;
        mCircleOuterBounds = new RectF(0f, 0f, getWidth(), getHeight());
        mCircleInnerBounds = new RectF(mCircleOuterBounds.left + thickness,
                mCircleOuterBounds.top + thickness,
                mCircleOuterBounds.right - thickness,
                mCircleOuterBounds.bottom - thickness);
        invalidate();
    }


    public void start(final int time, final OnTimerEndListener endListener) {
        maxTime = time;
        // Clearing the listener before stop keeps the zero drawn by stop from firing the old
        // listener.
        mOnTimerEndListener = null;
        stop();
        mOnTimerEndListener = endListener;
        mMultipler = 360f/time;
        // Integer division: with 30 seconds, mLimit is 7.
        mLimit = time/4;
        mTimerAnimator = ValueAnimator.ofFloat(time,0f);
        mTimerAnimator.setDuration(TimeUnit.SECONDS.toMillis(time));
        mTimerAnimator.setInterpolator(new LinearInterpolator());
        mTimerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int color = (int) Color.parseColor("#2ebfca");
                if(mLimit>=(Float) animation.getAnimatedValue())
                    color = Color.RED;
                drawProgress((Float) animation.getAnimatedValue(),color);
            }
        });
        mTimerAnimator.start();
    }

    public void stop() {
        if( mTimerAnimator != null && mTimerAnimator.isRunning() ) {
            mTimerAnimator.cancel();
            mTimerAnimator = null;
            // Resets the ring and label to zero in the default color.
            drawProgress( 0f,Color.parseColor("#2ebfca") );
        }
    }

    public void pause() {
        if( mTimerAnimator != null && mTimerAnimator.isRunning() ) {
            mTimerAnimator.pause();
        }
    }

    public void destroy() {
        if( mTimerAnimator != null && mTimerAnimator.isRunning() ) {
            mTimerAnimator.cancel();
            // Unlike stop, no redraw happens here, so the listener is not called.
            mTimerAnimator = null;
        }
    }

    public int getTimerValue()
    {
        if( mTimerAnimator != null && mTimerAnimator.isRunning()) {
            float timerValue  = (Float) mTimerAnimator.getAnimatedValue();
            // Returns elapsed whole seconds: with maxTime 30 and 12.4 seconds left, it gives 18.
            return maxTime-Math.round(timerValue);
        }
        else return 0;
    }

    /**
     * value is elapsed seconds. With time 20 and value 16, 4 seconds remain, mLimit is 5, so a red
     * arc of 72 degrees is drawn.
     */
    public void setTimerValue(int value, int time)
    {
        stop();
        mMultipler = 360f/time;
        mLimit = time/4;
        int color = Color.parseColor("#2ebfca");
        if(mLimit>=(float)(time-value))
            color = Color.RED;
        drawProgress((float)(time-value),color);
    }
 }
