// A stand-in for the YouTube Android Player API's YouTubeInitializationResult, because that library was
// never published to a package registry and can't be had here. Only the values this app uses.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS,
    SERVICE_MISSING
}
