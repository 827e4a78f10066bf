/*
 * Draws a horizontal fluency meter on a 0-to-330 scale: a "Fluency" title, an outlined bar, a
 * coloured fill up to the animated value, labelled ticks under the bar, and the numeric score to
 * the right of the bar. Every size comes from the view height divided by 18, so the layout scales
 * with height. setMeterValue stores the target score and starts animateArch, which moves
 * mProgressValue from 0 to the target and redraws on each frame. setPointsForLabel,
 * setDivisionFilterPoint, setColor and setMessage only change state that onDraw reads.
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

public class FluencyScoreMeter extends View {

    //values
    private int progress = 0;
    /**
     * Value the fill is drawn at right now, between 0 and progress while animating; progress
     * itself is what the score text shows.
     */
    private float mProgressValue = 0.0f;
    private String message = "";

    /**
     * Marker values on the 0-330 scale, set through setPointsForLabel; the second and fifth also
     * get a green line across the bar.
     */
    private int fifthPoint,sixthPoint;
    private int firstPoint,secondPoint,thirdPoint,fourthPoint;

    private Context context;
    private int mSize;
    private float sp;
    private float dp;
 private TextPaint progressTextPaint,messagePaint,lineText, titleTextPaint;

    private Paint rectBarPaint,rectFillPaint, lineProgressIndicator,
            lineForBestPortion,divisionFilterLine;
   private int widthSize;
   private int heightSize;
   /**
    * Scale value for the thick black divider inside the bar; 0 means no divider.
    */
   private int divisionFilterPoint;

    public FluencyScoreMeter(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public FluencyScoreMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    /**
     * Paints are created once here; onDraw resets the text sizes of four of them on every frame,
     * so only colours and stroke widths set here last.
     */
    private void init() {
        sp = getResources().getDisplayMetrics().scaledDensity;
        dp = getResources().getDisplayMetrics().density;


        titleTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        titleTextPaint.setColor(ContextCompat.getColor(context, R.color.black));
        titleTextPaint.setTextSize(15 * sp);


        rectBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rectBarPaint.setStyle(Paint.Style.STROKE);
        rectBarPaint.setStrokeWidth(2);

        rectFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        lineProgressIndicator = new Paint(Paint.ANTI_ALIAS_FLAG);

        lineText = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        lineText.setTextSize(10 * sp);

        progressTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        progressTextPaint.setTextSize(22 * sp);


        messagePaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        messagePaint.setTextSize(16 * sp);

        lineForBestPortion = new Paint(Paint.ANTI_ALIAS_FLAG);
        lineForBestPortion.setColor(ContextCompat.getColor(context, R.color.greenLimit));
        lineForBestPortion.setStrokeWidth(2);

        divisionFilterLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        divisionFilterLine.setColor(ContextCompat.getColor(context, R.color.black));
        divisionFilterLine.setStrokeWidth(4);

    }


    @Override
    protected void onDraw(Canvas canvas) {
        int screenWidth = getWidth();
        int screenHeight = getHeight();
        // Unit for all spacing and text sizes; for example a height of 180 gives padding 10, title
        // text 40, score text 47.5, message 37.5 and tick labels 30.
        int padding = (screenHeight / 18);

        float titleTextSize = 4 * padding;
        float meterValueTextSize = (float) (4.75 * padding);
        float meterMessageTextSize = (float) (3.75 * padding);
        float markerLabelTextSize = 3 * padding;


        titleTextPaint.setTextSize(titleTextSize);
        progressTextPaint.setTextSize(meterValueTextSize);
        messagePaint.setTextSize(meterMessageTextSize);
        lineText.setTextSize(markerLabelTextSize);

        // Ten paddings on the right are kept for the score text; width 600 with padding 10 gives
        // contentWidth 500, and the bar outline ends at 490.
        int contentWidth = screenWidth - padding * 10;

        //value title text
        String titleText = "Fluency";
        // The ascent is negative, so subtracting half of it puts the baseline about half a text
        // height below the top padding.
        float titleTextYPos = padding - 0.5f * titleTextPaint.getFontMetrics().ascent;
        float startXTitlePos = padding;

        canvas.drawText(titleText, startXTitlePos, titleTextYPos, titleTextPaint);

        float startYPos = titleTextYPos + padding;
        // The bar bottom leaves six paddings below it for the tick lines and their labels; height
        // 180 puts it at 120.
        int barHeight = screenHeight - (padding * 6);
        float endYPos = barHeight;

        // The float-coordinate drawRoundRect overload needs API 21; older devices get square
        // corners.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            canvas.drawRoundRect(startXTitlePos, startYPos, contentWidth - padding, endYPos, padding, padding, rectBarPaint);
        } else {
            canvas.drawRect(startXTitlePos, startYPos, contentWidth - padding, endYPos, rectBarPaint);
        }

        //fill
        float startFillXPos = startXTitlePos + padding, startFillYPos = startYPos + padding,
                endFillYPos = endYPos - padding;
        // The fill is inset one padding from the outline on the left, top and bottom, so it starts
        // at 2 * padding; calculateProgress gives its right edge.
        float progressXPos = calculateProgress(contentWidth, padding);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            canvas.drawRoundRect(startFillXPos, startFillYPos, progressXPos, endFillYPos, padding, padding, rectFillPaint);
        } else {
            canvas.drawRect(startFillXPos, startFillYPos, progressXPos, endFillYPos, rectFillPaint);
        }

        float startPoint = 0;
        //line for progress measurement
        float lineYPos = endYPos + (padding * 2);
        // Tick lines run two paddings down from the bar bottom, and the labels share one baseline
        // a padding above the view's bottom.
        float textYPos = screenHeight - padding;
        canvas.drawLine(startPoint + padding * 2, endYPos, startPoint + padding * 2, lineYPos, lineProgressIndicator);
        canvas.drawText("" + (int) startPoint, padding * 2 - lineText.measureText("" + 0) * 0.5f, textYPos, lineText);



        //////////////////////////
      calculateXForEachPoint(contentWidth, padding);

      // Each marker gets a short tick under the bar and a label centred on it by moving left half
      // the label's measured width.
      float lineXForDCM = calculateXFromPoint(contentWidth, firstPoint,padding);
        canvas.drawText("" + firstPoint, lineXForDCM - lineText.measureText("" + firstPoint) * 0.5f, textYPos, lineText);
        canvas.drawLine(lineXForDCM, endYPos, lineXForDCM, lineYPos, lineProgressIndicator);

        lineXForDCM = calculateXFromPoint(contentWidth, secondPoint,padding);
        canvas.drawLine(lineXForDCM, endYPos, lineXForDCM, lineYPos, lineProgressIndicator);
        // Second and fifth markers also draw a green line over the full bar height.
        canvas.drawLine(lineXForDCM, startYPos, lineXForDCM, endYPos, lineForBestPortion);
        canvas.drawText("" + secondPoint, lineXForDCM  - lineText.measureText("" + secondPoint) * 0.5f, textYPos, lineText);


        lineXForDCM = calculateXFromPoint(contentWidth, thirdPoint,padding);
        canvas.drawLine(lineXForDCM, endYPos, lineXForDCM, lineYPos, lineProgressIndicator);
        canvas.drawText("" + thirdPoint, lineXForDCM  - lineText.measureText("" + thirdPoint) * 0.5f, textYPos, lineText);


        lineXForDCM = calculateXFromPoint(contentWidth, fourthPoint,padding);
        canvas.drawLine(lineXForDCM, endYPos, lineXForDCM, lineYPos, lineProgressIndicator);
        canvas.drawText("" + fourthPoint, lineXForDCM  - lineText.measureText("" + fourthPoint) * 0.5f, textYPos, lineText);


        lineXForDCM = calculateXFromPoint(contentWidth, fifthPoint,padding);
        canvas.drawLine(lineXForDCM, endYPos, lineXForDCM, lineYPos, lineProgressIndicator);
        canvas.drawLine(lineXForDCM, startYPos, lineXForDCM, endYPos, lineForBestPortion);
        canvas.drawText("" + fifthPoint, lineXForDCM- lineText.measureText("" + fifthPoint) * 0.5f, textYPos, lineText);


        lineXForDCM = calculateXFromPoint(contentWidth, sixthPoint,padding);
        canvas.drawLine(lineXForDCM, endYPos, lineXForDCM, lineYPos, lineProgressIndicator);
        canvas.drawText("" + sixthPoint,lineXForDCM  - lineText.measureText("" + sixthPoint) * 0.5f, textYPos, lineText);


        // Closing tick at 330, the top of the scale, so it lines up with a fully clamped fill.
        lineXForDCM = calculateXFromPoint(contentWidth, 330,padding);
        canvas.drawLine(lineXForDCM, endYPos, lineXForDCM, lineYPos, lineProgressIndicator);
        canvas.drawText("" + 330,lineXForDCM  - lineText.measureText("" + 330) * 0.5f, textYPos, lineText);


        //meter value texts
        float centerPoint = (float) ((startYPos + (endYPos - startYPos) / 2) + (padding * 1.5));
        float lineTextHeight = Math.abs(progressTextPaint.getFontMetrics().ascent);
        String progressText = "" + progress;
        float progressTextYPos = centerPoint;
        // Equals contentWidth, one padding right of where the outline ends.
        float progressTextXPos = (contentWidth - padding) + padding;
        canvas.drawText(progressText, progressTextXPos, progressTextYPos, progressTextPaint);


        if (divisionFilterPoint!=0){
            float xPoint = calculateXFromPoint(contentWidth, divisionFilterPoint,padding);

         canvas.drawLine(xPoint,startYPos,xPoint,endYPos,divisionFilterLine);
        }
        //Score is good...
        float messageXPoint = (contentWidth - padding - padding - messagePaint.measureText(message)) / 2f;

        canvas.drawText(message, messageXPoint, progressTextYPos, messagePaint);



    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Takes the offered sizes whatever the mode, so the view fills what the parent offers and
        // can measure 0 under an unspecified spec.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
         widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
         heightSize = MeasureSpec.getSize(heightMeasureSpec);



        setMeasuredDimension(widthSize,heightSize);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }



    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

      // Plays the fill animation toward whatever progress is set when the view is attached; with
      // progress still 0 it animates from 0 to 0.
      animateArch();
    }

    @Override
    protected void onDetachedFromWindow() {

        super.onDetachedFromWindow();
    }

    private void setProgressColor(String color) {
        // Color.parseColor throws IllegalArgumentException for strings it cannot parse, such as a
        // hex value without the leading #.
        rectFillPaint.setColor(Color.parseColor(color));
    }

    /**
     * Maps the animated value to the fill's right x on the 0-330 scale. At 0 it returns 2 *
     * padding, the same as the fill's left edge, so the fill has no width. Values above 330 are
     * held at the full scale. For example, contentWidth 500 and padding 10 give 480 / 330 per
     * unit, so 165 gives x 240.
     */
    private float calculateProgress(float contentWidth, int padding) {
        if (mProgressValue == 0) {
            return padding * 2;
        } else if (mProgressValue > 330) {
            return ((contentWidth - padding * 2) / 330) * 330;
        } else {
            return ((contentWidth - padding * 2) / 330) * mProgressValue;
        }
    }

    private void animateArch() {
        // Runs linearly from 0 to the target over 1200 ms after a 500 ms delay; each frame stores
        // the value and calls invalidate so onDraw redraws the fill.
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
     * Each call starts the fill again from 0, while the score text shows the new value at once.
     */
    public void setMeterValue(int progress) {
        this.progress = progress;
        invalidate();
     animateArch();
    }
  public void setDivisionFilterPoint(int divisionFilterPoint){
        this.divisionFilterPoint = divisionFilterPoint;
        invalidate();
    }

    public void setColor(String color){
        // Null or empty input falls back to white.
        String barcolor = TextUtils.isEmpty(color)?"#ffffff":color;
        setProgressColor(barcolor);
        invalidate();
    }

    /**
     * Doesn't redraw; the new labels show on the next draw, such as one triggered by setMeterValue
     * or an animation frame.
     */
    public void setPointsForLabel(int firstPoint,int secondPoint,int thirdPoint,int fourthPoint,int fifthPoint,int sixthPoint){

        this.firstPoint = firstPoint;
        this.secondPoint = secondPoint;
        this.thirdPoint = thirdPoint;
        this.fourthPoint = fourthPoint;
        this.fifthPoint = fifthPoint;
        this.sixthPoint = sixthPoint;
    }

  /**
   * Also takes effect only on the next redraw.
   */
  public void setMessage(String message){
        this.message = message;
    }

    private float calculateXForEachPoint(float contentWidth, int padding) {
            return (contentWidth - padding * 2) / (7f);
    }
    /**
     * Spreads contentWidth - 2 * padding over the 330-unit scale, measured from x 0; with 480
     * usable pixels a value of 110 lands at x 160.
     */
    private float calculateXFromPoint(float contentWidth, int Point,int padding) {
        return ((contentWidth - padding * 2) / 330f) * Point;
    }

}
