package com.evvalor.playablo.carnegie.quiz;

/**
 * Callbacks of {@link PlaybackThread}, both delivered on the main thread.
 */
public interface PlaybackListener {

    /** Current playback position in milliseconds. */
    void onProgress(int progress);

    /** Playback has ended (the whole recording was played, or it was stopped). */
    void onCompletion();
}
