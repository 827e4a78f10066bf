package com.cyterix.decider.base.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

public class LinedEditText extends MEditText {
    private Rect mRect;
    private Paint mPaint;
    private boolean doShowLine = true;

    // we need this constructor for LayoutInflater
    public LinedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (isInEditMode())
            return;
        
        mRect = new Rect();
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.argb(128, 0, 0, 255));
        setSingleLine(false); // without this line textView will be one line
                              // and with a horizontal scrolls
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(doShowLine){
            int count = getLineCount();
            Rect r = mRect;
            Paint paint = mPaint;

            for (int i = 0; i < count; i++) {
                // baseline is coordinate of the lower left corner of a
                // character without considering its descent
                int baseline = getLineBounds(i, r);
                // lines are drawn 1 pixel below the baseline
                canvas.drawLine(r.left, baseline + 1, r.right, baseline + 1, paint);
            }
        }
        
        super.onDraw(canvas);
    }

    public void doShowLine(boolean show){
        doShowLine = show;
        invalidate();
    }
    
}
