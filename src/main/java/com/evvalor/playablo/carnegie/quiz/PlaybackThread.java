/*
 * Streams a short array to an AudioTrack on its own thread and reports progress and the end back
 * through a main-thread Handler. startPlayback spawns the worker; stopPlayback only clears the
 * flag and the thread field, and the worker notices at its next check and releases the track. Each
 * posted callback first checks that its worker is still the current one, so a stopped or replaced
 * playback cannot report progress over a newer one.
 */
package com.evvalor.playablo.carnegie.quiz;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Plays recorded PCM16 mono samples (44100 Hz) through an {@link AudioTrack} on a worker thread,
 * reporting the position about 30 times a second and the end of playback on the main thread.
 */
public class PlaybackThread {

    private static final String TAG = "PlaybackThread";
    private static final int SAMPLE_RATE = 44100;
    private static final int PROGRESS_INTERVAL_MS = 33;

    private final short[] mSamples;
    private final PlaybackListener mListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private volatile Thread mThread;
    private volatile boolean mShouldContinue;

    public PlaybackThread(short[] samples, PlaybackListener listener) {
        mSamples = samples;
        mListener = listener;
    }

    public boolean playing() {
        // Turns false as soon as stopPlayback is called, even while the old worker is still
        // releasing its track.
        return mThread != null;
    }

    public void startPlayback() {
        // A second start while one is running is ignored; with no samples nothing starts and no
        // callback ever comes.
        if (mThread != null || mSamples == null) {
            return;
        }
        mShouldContinue = true;
        mThread = new Thread(this::play, "AudioPlayback Thread");
        mThread.start();
    }

    public void stopPlayback() {
        if (mThread == null) {
            return;
        }
        mShouldContinue = false;
        mThread = null;
    }

    private void play() {
        final Thread self = Thread.currentThread();
        int minBufferBytes = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        int chunk = SAMPLE_RATE / 30;
        // A chunk is 1470 samples, about 33 ms per write; the buffer holds at least four chunks
        // (5880 samples) or the device minimum, whichever is larger, and that minimum is in bytes,
        // hence the halving.
        int bufferShorts = Math.max(minBufferBytes / 2, chunk * 4);

        AudioTrack track = null;
        try {
            track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferShorts * 2, AudioTrack.MODE_STREAM);
            track.play();
            // e.g. 88200 samples last 2000 ms; this also sets the final reported position and the
            // drain deadline.
            long durationMs = mSamples.length * 1000L / SAMPLE_RATE;
            long startedAt = SystemClock.elapsedRealtime();
            long lastReport = 0;

            int written = 0;
            while (mShouldContinue && mThread == self && written < mSamples.length) {
                int count = Math.min(chunk, mSamples.length - written);
                byte[] pcm = new byte[count * 2]; // PCM16 little-endian, as the track takes bytes
                ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(mSamples, written, count);
                int result = track.write(pcm, 0, pcm.length);
                if (result <= 0) {
                    Log.w(TAG, "AudioTrack.write returned " + result);
                    break;
                }
                // write returns bytes, two per sample, so the written count advances by half of
                // it.
                written += result / 2;
                lastReport = reportProgress(self, track, lastReport);
            }

            // Let the buffered tail play out, bounded by the recording's own length.
            long deadline = startedAt + durationMs + 1000;
            // The head position counts frames, which equal samples for mono; the extra second
            // after the expected end keeps a stalled head from looping forever.
            while (mShouldContinue && mThread == self && track.getPlaybackHeadPosition() < mSamples.length
                    && SystemClock.elapsedRealtime() < deadline) {
                lastReport = reportProgress(self, track, lastReport);
                SystemClock.sleep(PROGRESS_INTERVAL_MS / 3 + 1);
            }
            // After a full, unstopped play the last position is posted as the exact duration so
            // the display reaches the end.
            if (mShouldContinue && mThread == self) {
                final int end = (int) durationMs;
                mMainHandler.post(() -> {
                    if (mThread == self) {
                        mListener.onProgress(end);
                    }
                });
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "Playback failed", e);
        } finally {
            if (track != null) {
                try {
                    track.stop();
                } catch (IllegalStateException ignored) {
                    // never started
                }
                track.release();
            }
        }

        // Posted on every exit, including errors; it is delivered when this worker is still
        // current or playback was stopped, so stopping also yields onCompletion.
        mMainHandler.post(() -> {
            // a newer startPlayback() may already own the player; only the current one reports
            if (mThread == self || mThread == null) {
                mThread = null;
                mListener.onCompletion();
            }
        });
    }

    private long reportProgress(final Thread self, AudioTrack track, long lastReport) {
        long now = SystemClock.elapsedRealtime();
        // Calls closer than 33 ms apart are skipped; lastReport starts at 0, so the first call
        // reports.
        if (now - lastReport < PROGRESS_INTERVAL_MS) {
            return lastReport;
        }
        // e.g. a head at 22050 frames reports 500 ms.
        final int positionMs = (int) (track.getPlaybackHeadPosition() * 1000L / SAMPLE_RATE);
        mMainHandler.post(() -> {
            if (mThread == self) {
                mListener.onProgress(positionMs);
            }
        });
        return now;
    }
}
