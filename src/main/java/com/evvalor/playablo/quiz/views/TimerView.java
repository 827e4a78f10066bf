/*
 * A countdown widget that shows remaining seconds (max minus elapsed) as text and elapsed seconds
 * on a progress bar, advancing once per second through a Handler. startTimer resets the state and
 * schedules the first tick. Each tick increments progress and then either reschedules itself or,
 * once progress passes the max, notifies the listener with the timer id. pauseTimer only clears
 * the running flag, so the next queued tick ends the chain without calling the listener.
 */
package com.evvalor.playablo.quiz.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.evvalor.playablo.R;
import com.evvalor.playablo.views.ProgressView;
import com.cyterix.decider.base.customviews.MTextView;
import com.cyterix.decider.base.utils.DisplayUtils;

public class TimerView extends ConstraintLayout
{
    private ProgressView progressView;
    private ImageView ivSrcIcon;
    private MTextView textView;
    private int progress, maxProgress;
    private boolean isTimerRunning = false;
    private String timerId;
    private TimerListener timerListener;

    public TimerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_timer, this);

        progressView = (ProgressView) findViewById(R.id.progressView);
        ivSrcIcon = (ImageView) findViewById(R.id.ivSrcIcon);
        textView = (MTextView) findViewById(R.id.tvProgress);

        boolean isTabletOptimized = getResources().getBoolean(R.bool.isTablet);

        Drawable timerBGDrawable = getResources().getDrawable(R.drawable.img_timer_green_bg);
        int defaultWidth = timerBGDrawable.getIntrinsicWidth();
        // On non-tablet layouts the bar width is the drawable's intrinsic width minus 20 converted
        // by DisplayUtils; tablets subtract nothing.
        defaultWidth -= DisplayUtils.convertPixelToDP(context, isTabletOptimized ? 0 : 20);

        progressView.init( defaultWidth );
    }

    public void resetTimer()
    {
        displayTime(0);
        // Shows the full remaining count, since max minus 0 is max; a tick already queued still
        // increments progress once before the chain stops.
        pauseTimer();
    }

    public void startTimer(int maxProgressVal, TimerListener listener, String id)
    {
        this.isTimerRunning = true;
        this.progress = 0;
        this.timerId = id;
        this.timerListener = listener;
        this.maxProgress = maxProgressVal;
        progressView.setMaxProgress(maxProgressVal);
        displayTime(progress);
        // Drops any tick left from an earlier start so that two chains cannot run at once and
        // count at double speed.
        mHandler.removeMessages(0, null);
        mHandler.sendEmptyMessageDelayed(0, 1000);
    }

    public void showTime(int maxProgressVal, int progressVal)
    {
        this.maxProgress = maxProgressVal;
        progressView.setMaxProgress(maxProgressVal);
        displayTime(progressVal);
    }

    public void pauseTimer()
    {
        isTimerRunning = false;
    }

    private void displayTime(int progress)
    {
        progressView.setProgress(progress);

        // For example, max 30 and progress 10 shows "20".
        String prgVal = (maxProgress-progress)+"";
        textView.setText(prgVal);
    }

    private Handler mHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message message)
        {
            progress += 1;
            // With max 10, the tick that makes progress 11 fires the listener, so "0" stays
            // visible for a second and nothing more is scheduled.
            if(progress > maxProgress && isTimerRunning)
            {
                if(timerListener != null)
                    timerListener.onTimeCompleted(timerId);
            }
            else if(isTimerRunning)
            {
                displayTime(progress);
                mHandler.sendEmptyMessageDelayed(0, 1000);
            }
            return false;
        }
    });

    public synchronized int getProgress() {
        return progress;
    }

    public interface TimerListener
    {
        void onTimeCompleted(String timerId);
    }
}
