/*
 * Draws four groups of two bars on a 0 to 100 scale, with each bar's percent above it and the
 * group's label beneath. showGraph clamps the eight values and starts an 800 ms animation. Each
 * animation frame stores its fraction in grown and redraws, and onDraw scales every bar and its
 * number by that fraction, so they rise from zero together. onDetachedFromWindow cancels the
 * animation. Until showGraph runs, the values are all zero.
 */
package com.evvalor.playablo.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Four pairs of bars (Recall, Concept, Analysis, Synthesis): the child's performance beside the
 * performance it is compared with (app, city or school), in percent. The bars grow when shown.
 */
public class ReportGraphContainer extends View {

    private static final String[] LABELS = {"Recall", "Concept", "Analysis", "Synthesis"};
    private static final int CHILD_COLOR = Color.parseColor("#017aff");
    private static final int OTHER_COLOR = Color.parseColor("#f5a623");

    private final int[] childValues = new int[4];
    private final int[] otherValues = new int[4];
    /**
     * Fraction of each bar's full height now drawn, from 0 to 1. It starts at 1 so that a redraw
     * with no animation running shows the full values.
     */
    private float grown = 1f;
    private ValueAnimator animator;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dp;

    public ReportGraphContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Pixels per density-independent pixel, used for the text size, the gap between bars and
        // the offset of the percent labels.
        dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(11 * dp);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void showGraph(int childRecall, int childConcept, int childAnalysis, int childSynthesis,
                          int otherRecall, int otherConcept, int otherAnalysis, int otherSynthesis) {
        int[] child = {childRecall, childConcept, childAnalysis, childSynthesis};
        int[] other = {otherRecall, otherConcept, otherAnalysis, otherSynthesis};
        for (int i = 0; i < 4; i++) {
            // Clamping keeps each bar inside the chart: 130 becomes 100 and -5 becomes 0.
            childValues[i] = Math.max(0, Math.min(100, child[i]));
            otherValues[i] = Math.max(0, Math.min(100, other[i]));
        }
        // Cancelling the previous animation stops two animators from writing grown at once.
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(800);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                grown = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) animator.cancel();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // One text line of room is kept above the bars for the percent labels and one below them
        // for the category labels.
        float lineHeight = textPaint.getTextSize() * 1.4f;
        float top = getPaddingTop() + lineHeight;
        float bottom = getHeight() - getPaddingBottom() - lineHeight;
        float left = getPaddingLeft();
        float groupWidth = (getWidth() - getPaddingRight() - left) / 4f;
        // When the view is too small for any bar, nothing is drawn.
        if (bottom <= top || groupWidth <= 0) return;
        // Each group is cut into quarters: a gap, the child's bar, the compared bar, and a gap.
        // For example, 400 px wide with no padding gives groups 100 wide and bars 25 wide, and
        // group 0's bars cover 25 to 50 and 50 to 75.
        float barWidth = groupWidth / 4f;

        for (int i = 0; i < 4; i++) {
            float groupLeft = left + i * groupWidth + barWidth;
            drawBar(canvas, groupLeft, barWidth, childValues[i], CHILD_COLOR, top, bottom);
            drawBar(canvas, groupLeft + barWidth, barWidth, otherValues[i], OTHER_COLOR, top, bottom);
            canvas.drawText(LABELS[i], left + i * groupWidth + groupWidth / 2, bottom + lineHeight, textPaint);
        }
    }

    private void drawBar(Canvas canvas, float x, float width, int percent, int color, float top, float bottom) {
        // For example, top 20, bottom 220, percent 50 and grown 0.5 give 220 - 200 * 0.5 * 0.5 =
        // 170.
        float barTop = bottom - (bottom - top) * percent / 100f * grown;
        barPaint.setColor(color);
        // The right edge is pulled in by one dp so the two bars of a group don't touch.
        canvas.drawRect(x, barTop, x + width - dp, bottom, barPaint);
        // The number grows along with the bar and sits 2 dp above its top.
        canvas.drawText(Math.round(percent * grown) + "%", x + width / 2, barTop - 2 * dp, textPaint);
    }
}
