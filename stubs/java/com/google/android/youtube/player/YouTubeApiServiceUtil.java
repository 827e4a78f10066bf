// A stand-in for the YouTube Android Player API's YouTubeApiServiceUtil, because that library was never
// published to a package registry and can't be had here.
package com.google.android.youtube.player;

import android.content.Context;

public final class YouTubeApiServiceUtil {

    private YouTubeApiServiceUtil() {
    }

    /**
     * Whether the YouTube app's player service can be used. Without the real library this build has no
     * client for that service, so it answers as a device without the YouTube app does: SERVICE_MISSING.
     * Callers then fall back to playing the video's embed page in a WebView.
     */
    public static YouTubeInitializationResult isYouTubeApiServiceAvailable(Context context) {
        return YouTubeInitializationResult.SERVICE_MISSING;
    }
}
