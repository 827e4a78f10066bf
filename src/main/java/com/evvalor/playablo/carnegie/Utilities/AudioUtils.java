/*
 * Converts a sample count that spans all channels into a playback length in milliseconds.
 */
package com.evvalor.playablo.carnegie.Utilities;

public final class AudioUtils {

    // Length in milliseconds
    public static int calculateAudioLength(int numSamples, int channelCount, int sampleRate){
        return (int) ((long) numSamples * 1000 / sampleRate / channelCount);
    }

}
