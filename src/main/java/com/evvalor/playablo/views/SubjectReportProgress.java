package com.evvalor.playablo.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;

/**
 * The child's performance as a bar (ptsProgressBar), with a marker (seekIndicator) at the performance
 * it is compared with. Both run from 0 to 100 and only show values.
 */
public class SubjectReportProgress extends FrameLayout {

    public ProgressBar ptsProgressBar;
    public SeekBar seekIndicator;

    public SubjectReportProgress(Context context, AttributeSet attrs) {
        super(context, attrs);

        ptsProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        ptsProgressBar.setMax(100);
        addView(ptsProgressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));

        seekIndicator = new SeekBar(context);
        seekIndicator.setMax(100);
        seekIndicator.setProgressDrawable(new ColorDrawable(Color.TRANSPARENT));
        seekIndicator.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true; // a marker only, not to be dragged
            }
        });
        addView(seekIndicator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
    }
}
