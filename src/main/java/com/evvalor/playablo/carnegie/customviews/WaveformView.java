/*
 * Draws 16-bit audio samples. Each sample array is first reduced to one pair of values per
 * horizontal bucket, at most one bucket per pixel column. In recording mode, those pairs are
 * joined into a single zig-zag path. In playback mode, each bucket becomes a vertical line,
 * coloured differently up to a marker whose x position is the marker time's share of the audio
 * length, with a time code on top. The mode and the samples are volatile, because setters may run
 * on another thread while onDraw reads them.
 */
package com.evvalor.playablo.carnegie.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.evvalor.playablo.carnegie.Utilities.AudioUtils;
import com.evvalor.playablo.carnegie.Utilities.SamplingUtils;
import com.evvalor.playablo.carnegie.Utilities.TextUtils;

import java.util.Locale;

/**
 * Draws PCM16 audio. In recording mode it shows the latest frame handed to {@link #setSamples(short[])}
 * (called from the recording thread); in playback mode it shows the whole recording, a marker at the
 * playback position and the position as a time code.
 */
public class WaveformView extends View {

    public static final int MODE_RECORDING = 1;
    public static final int MODE_PLAYBACK = 2;

    private static final int COLOR_WAVE = Color.parseColor("#55B894");
    private static final int COLOR_PLAYED = Color.parseColor("#2E8B66");
    private static final int COLOR_MARKER = Color.parseColor("#EC674E");
    private static final int COLOR_TIMECODE = Color.parseColor("#666666");

    private final Paint mWavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPlayedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mTimecodePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    private volatile int mMode = MODE_RECORDING;
    private volatile short[] mSamples;
    private int mChannels = 1;
    private int mSampleRate = 44100;
    /**
     * In milliseconds; it is compared against getAudioLength, which also depends on mChannels and
     * mSampleRate.
     */
    private int mMarkerPosition;

    /**
     * Bucket cache used in playback mode only. It is keyed on the identity of the sample array and
     * the bucket count, so the drawing changes only when a different array is passed or the width
     * changes.
     */
    private short[][] mExtremes;
    private int mExtremesWidth = -1;
    private short[] mExtremesSource;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mWavePaint.setColor(COLOR_WAVE);
        mWavePaint.setStyle(Paint.Style.STROKE);
        mWavePaint.setStrokeWidth(2f);
        mPlayedPaint.setColor(COLOR_PLAYED);
        mPlayedPaint.setStyle(Paint.Style.STROKE);
        mPlayedPaint.setStrokeWidth(2f);
        mMarkerPaint.setColor(COLOR_MARKER);
        mMarkerPaint.setStrokeWidth(3f);
        mTimecodePaint.setColor(COLOR_TIMECODE);
        // Takes the theme's small text size and falls back to 28 px when the lookup gives zero or
        // less.
        float fontSize = TextUtils.getFontSize(context, android.R.attr.textAppearanceSmall);
        mTimecodePaint.setTextSize(fontSize > 0 ? fontSize : 28f);
    }

    public void setMode(int mode) {
        mMode = mode;
        postInvalidate();
    }

    public int getMode() {
        return mMode;
    }

    /** May be called from a background thread. */
    public void setSamples(short[] samples) {
        mSamples = samples;
        // postInvalidate rather than invalidate, because this may run off the UI thread.
        postInvalidate();
    }

    public void setChannels(int channels) {
        mChannels = channels;
    }

    public void setSampleRate(int sampleRate) {
        mSampleRate = sampleRate;
    }

    /** Playback position in milliseconds. */
    public void setMarkerPosition(int markerPosition) {
        mMarkerPosition = markerPosition;
        postInvalidate();
    }

    public int getMarkerPosition() {
        return mMarkerPosition;
    }

    /** Length of the samples in milliseconds. */
    public int getAudioLength() {
        short[] samples = mSamples;
        return samples == null ? 0 : AudioUtils.calculateAudioLength(samples.length, mChannels, mSampleRate);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The volatile field is read once, so a concurrent setSamples cannot swap arrays in the
        // middle of a draw.
        short[] samples = mSamples;
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (samples == null || samples.length == 0 || width <= 0 || height <= 0) {
            return;
        }
        short[][] extremes = extremesFor(samples, width);
        float left = getPaddingLeft();
        float centerY = getPaddingTop() + height / 2f;
        // Maps the 16-bit range onto half the height. With a height of 200, a value of 32767 lands
        // about 100 px above centre; it is subtracted because y grows downward.
        float scale = (height / 2f) / 32768f;
        // Buckets never exceed the width, so the step is at least 1 px; for example, 300 px over
        // 150 buckets gives 2 px.
        float step = (float) width / extremes.length;

        if (mMode == MODE_PLAYBACK) {
            int audioLength = getAudioLength();
            // At 1,500 ms of 3,000 ms on a 300 px width, the marker sits 150 px from the left.
            // Positions past the end are clamped to the right edge, and a zero length keeps the
            // marker at the left without dividing by zero.
            float markerX = audioLength > 0
                    ? left + width * Math.min(1f, (float) mMarkerPosition / audioLength) : left;
            for (int i = 0; i < extremes.length; i++) {
                float x = left + i * step;
                canvas.drawLine(x, centerY - extremes[i][0] * scale, x, centerY - extremes[i][1] * scale,
                        x <= markerX ? mPlayedPaint : mWavePaint);
            }
            canvas.drawLine(markerX, getPaddingTop(), markerX, getPaddingTop() + height, mMarkerPaint);
            String timecode = formatTime(mMarkerPosition) + " / " + formatTime(audioLength);
            // ascent is negative, so subtracting it puts the top of the text at the top padding.
            canvas.drawText(timecode, left, getPaddingTop() - mTimecodePaint.ascent(), mTimecodePaint);
        } else {
            Path path = new Path();
            // Starting the path at the first point avoids a stray line from the view's origin.
            path.moveTo(left, centerY - extremes[0][0] * scale);
            for (int i = 0; i < extremes.length; i++) {
                float x = left + i * step;
                path.lineTo(x, centerY - extremes[i][0] * scale);
                path.lineTo(x, centerY - extremes[i][1] * scale);
            }
            canvas.drawPath(path, mWavePaint);
        }
    }

    private short[][] extremesFor(short[] samples, int width) {
        // For example, 1,024 samples on 300 px give 300 buckets, 100 samples on 300 px give 100,
        // and the minimum of 1 keeps the bucket count positive.
        int buckets = Math.max(1, Math.min(width, samples.length));
        // Recording mode always recomputes, because each live frame is a new array that would
        // never hit the cache.
        if (mMode == MODE_PLAYBACK && mExtremes != null && mExtremesSource == samples && mExtremesWidth == buckets) {
            return mExtremes;
        }
        short[][] extremes = SamplingUtils.getExtremes(samples, buckets);
        if (mMode == MODE_PLAYBACK) {
            mExtremes = extremes;
            mExtremesSource = samples;
            mExtremesWidth = buckets;
        }
        return extremes;
    }

    private static String formatTime(int ms) {
        int seconds = ms / 1000;
        // Adds tenths of a second; for example, 75,340 ms gives "1:15.3".
        return String.format(Locale.US, "%d:%02d.%d", seconds / 60, seconds % 60, (ms % 1000) / 100);
    }
}
