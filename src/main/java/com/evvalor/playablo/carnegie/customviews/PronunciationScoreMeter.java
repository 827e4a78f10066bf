/*
 * Draws a horizontal pronunciation meter on a 0-to-100 scale: a "Pronunciation" title, an outlined
 * bar, a coloured fill up to the animated value, ticks at 0, 100 and two configurable points, and
 * the score followed by "%" to the right of the bar. Every size comes from the canvas height
 * divided by 18. setProgress stores the target and starts animateArch, which moves mProgressValue
 * from 0 to the target and invalidates on each frame. onDraw reads the state set by the other
 * setters.
 */
package com.evvalor.playablo.carnegie.customviews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

import com.evvalor.playablo.R;

public class PronunciationScoreMeter extends View {

    //values
    private int progress = 0;
    /**
     * Value the fill is drawn at right now, animated toward progress; progress is the number
     * printed as text.
     */
    private float mProgressValue = 0.0f;
    private String message = "";

    /**
     * Marker values on the 0-100 scale; only passPoint also gets a green line across the bar.
     */
    private int failedPoint, passPoint;

    private Context context;

    private TextPaint progressTextPaint,percentageSymbolText,messagePaint,lineText, titleTextPaint;

    private Paint rectBarPaint,rectFillPaint, lineProgressIndicator,
            lineForBestPortion,divisionFilterLine;
    private static final String TAG = "PronunciationScoreMeter";
    /**
     * Scale value for the black divider inside the bar; 0 hides it.
     */
    private int divisionFilterPoint;

    public PronunciationScoreMeter(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public PronunciationScoreMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    /**
     * Text sizes set here are replaced in onDraw, except for percentageSymbolText, which keeps its
     * fixed 18sp size.
     */
    private void init() {


        titleTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        titleTextPaint.setColor(ContextCompat.getColor(context, R.color.black));
        titleTextPaint.setTextSize(15 * getResources().getDisplayMetrics().scaledDensity);


        rectBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rectBarPaint.setStyle(Paint.Style.STROKE);
        rectBarPaint.setStrokeWidth(2);

        rectFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        lineProgressIndicator = new Paint(Paint.ANTI_ALIAS_FLAG);

        lineText = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        lineText.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);

        progressTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        progressTextPaint.setTextSize(25 * getResources().getDisplayMetrics().scaledDensity);

        percentageSymbolText = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        percentageSymbolText.setTextSize(18 * getResources().getDisplayMetrics().scaledDensity);

        messagePaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        messagePaint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);

        lineForBestPortion = new Paint(Paint.ANTI_ALIAS_FLAG);
        lineForBestPortion.setColor(ContextCompat.getColor(context, R.color.greenLimit));
        lineForBestPortion.setStrokeWidth(2);

        divisionFilterLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        divisionFilterLine.setColor(ContextCompat.getColor(context, R.color.black));
        divisionFilterLine.setStrokeWidth(4);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        int screenWidth,screenHeight;
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        // Spacing unit; a 180-pixel-high canvas gives padding 10, a bar bottom at 120 and tick
        // labels on baseline 170.
        int padding = (screenHeight / 18);

        float titleTextSize = (4 * padding);
        float meterValueTextSize = (float) (4.75 * padding);
        float meterMessageTextSize = (float) (3.75 * padding);
        float markerLabelTextSize = (3 * padding);


        titleTextPaint.setTextSize(titleTextSize);
        progressTextPaint.setTextSize(meterValueTextSize);
        messagePaint.setTextSize(meterMessageTextSize);
        lineText.setTextSize(markerLabelTextSize);

        // Keeps ten paddings on the right for the score and "%" text.
        int contentWidth = screenWidth - padding * 10;

        //value title text
        String titleText = "Pronunciation";
        float titleTextYPos = padding - 0.5f * titleTextPaint.getFontMetrics().ascent;
        float startXTitlePos = padding;

        canvas.drawText(titleText, startXTitlePos, titleTextYPos, titleTextPaint);

        //rect bar for progress
        float startYPos = titleTextYPos + padding;
        int barHeight = screenHeight - (padding * 6);
        float endYPos = barHeight;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            canvas.drawRoundRect(startXTitlePos, startYPos, contentWidth - padding, endYPos, padding, padding, rectBarPaint);
        } else {
            canvas.drawRect(startXTitlePos, startYPos, contentWidth - padding, endYPos, rectBarPaint);
        }

        //fill
        float startFillXPos = startXTitlePos + padding, startFillYPos = startYPos + padding,
                endFillYPos = screenHeight-(padding * 7);
        // Right edge of the fill; the left edge is 2 * padding.
        float progressXPos = calculateProgress(contentWidth, padding);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            canvas.drawRoundRect(startFillXPos, startFillYPos, progressXPos, endFillYPos, padding, padding, rectFillPaint);
        } else {
            canvas.drawRect(startFillXPos, startFillYPos, progressXPos, endFillYPos, rectFillPaint);
        }

        float startPoint = 0;
        //line for progress measurement
        float lineYPos = barHeight + (padding * 2);
        String initialText = "0";
        float textYPos = screenHeight - padding;

        // The 0 and 100 ticks are placed directly at 2 * padding and contentWidth - 2 * padding
        // instead of through calculateXFromPoint.
        canvas.drawLine(startPoint + padding * 2, barHeight, startPoint + padding * 2, lineYPos, lineProgressIndicator);
        canvas.drawText(initialText, padding * 2 - lineText.measureText(initialText) * 0.5f, textYPos, lineText);

        canvas.drawLine(contentWidth - padding*2, barHeight, contentWidth - padding*2, lineYPos, lineProgressIndicator);
        String endingText = "100";
        canvas.drawText(endingText, contentWidth - padding*2 - lineText.measureText(endingText) * 0.5f, textYPos, lineText);

        // Each label is centred on its tick by moving left half its measured width.
        float lineXForDCM = calculateXFromPoint(contentWidth, failedPoint,padding);
        canvas.drawLine(lineXForDCM, barHeight, lineXForDCM, lineYPos, lineProgressIndicator);
        canvas.drawText("" + failedPoint, lineXForDCM  - lineText.measureText("" + failedPoint) * 0.5f, textYPos, lineText);


        lineXForDCM = calculateXFromPoint(contentWidth, passPoint,padding);
        canvas.drawLine(lineXForDCM, barHeight, lineXForDCM, lineYPos, lineProgressIndicator);
        // The pass marker also draws a green line over the whole bar height.
        canvas.drawLine(lineXForDCM, startYPos, lineXForDCM, barHeight, lineForBestPortion);
        canvas.drawText("" + passPoint, lineXForDCM  - lineText.measureText("" + passPoint) * 0.5f, textYPos, lineText);

        //meter value texts
        String progressText = "" + progress;
        // Subtracting the negative ascent moves the baseline down by the text height, from a point
        // startYPos above the vertical middle.
        float progressTextYPos = (screenHeight*0.5f) - startYPos - progressTextPaint.getFontMetrics().ascent;
        float progressTextXPos = (contentWidth - padding) + padding;
        canvas.drawText(progressText, progressTextXPos, progressTextYPos, progressTextPaint);

        // The "%" follows the score directly, measured with the score's paint but drawn in its own
        // smaller paint.
        canvas.drawText("%",progressTextXPos+progressTextPaint.measureText(progressText),progressTextYPos, percentageSymbolText);
        if (divisionFilterPoint!=0){
            float xPoint = calculateXFromPoint(contentWidth, divisionFilterPoint,padding);

            canvas.drawLine(xPoint,startYPos,xPoint,barHeight,divisionFilterLine);
        }
        //Score is good...
        float messageXPoint = (contentWidth - padding - padding - messagePaint.measureText(message)) / 2f;

        // Baseline is half way down the bar plus 1.5 paddings.
        canvas.drawText(message, messageXPoint, (float) (startYPos + (barHeight - startYPos) / 2f + padding * 1.5), messagePaint);


    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Animates toward the progress already set when the view is attached; this is 0 if
        // setProgress hasn't been called yet.
        animateArch();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    private void setProgressColor(String color) {
        // Color.parseColor throws IllegalArgumentException for text it can't parse.
        rectFillPaint.setColor(Color.parseColor(color));
    }

    /**
     * At 0 it returns 2 * padding, giving a fill with no width. Otherwise the usable width is
     * split into 100 units with no upper limit: 480 usable pixels and a value of 75 give x 360.
     */
    private float calculateProgress(float contentWidth, int padding) {
        if (mProgressValue == 0) {
            return padding * 2;
        } else {
            return ((contentWidth - padding * 2) / 100) * mProgressValue;
        }
    }

    private void animateArch() {
        // Linear animation from 0 to progress over 1200 ms after a 500 ms delay; each frame stores
        // the value and invalidates.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, progress);
        valueAnimator.setDuration(1200);
        valueAnimator.setStartDelay(500);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mProgressValue = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        valueAnimator.start();
    }


    /**
     * Shows the new number at once and starts the fill again from 0.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
        animateArch();
    }
  public void setDivisionFilterPoint(int divisionFilterPoint){
        this.divisionFilterPoint = divisionFilterPoint;
        invalidate();
    }

    public void setColor(String color){
        // Null or empty input gives a white fill.
        String barcolor = TextUtils.isEmpty(color)?"#ffffff":color;
        setProgressColor(barcolor);
        invalidate();
    }

    /**
     * No redraw here; the labels change on the next draw.
     */
    public void setPointsForLabel(int failedPoint, int passPoint){

        this.passPoint = passPoint;
        this.failedPoint = failedPoint;

    }

  /**
   * Only shown after the next redraw.
   */
  public void setMessage(String message){
        this.message = message;
    }

    /**
     * Maps a 0-100 value to x from 0; with 480 usable pixels a value of 50 gives x 240.
     */
    private float calculateXFromPoint(float contentWidth, int Point,int padding) {
        return ((contentWidth - padding * 2) / 100f) * Point;
    }

}
