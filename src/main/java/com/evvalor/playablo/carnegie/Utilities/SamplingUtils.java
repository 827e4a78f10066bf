package com.evvalor.playablo.carnegie.Utilities;

import java.util.Arrays;

@SuppressWarnings("SuspiciousNameCombination")
public final class SamplingUtils {
    //return sparse extrems for each sample
    public static short[][] getExtremes(short[] samples, int bucketCount){
        short[][] extremes = new short[bucketCount][];
        // Calculate the number of samples per bucket
        int samplesPerBucket = samples.length / bucketCount;
        // Find max and min samples for each bucket
        for (int i = 0; i < bucketCount; i++) {
            int startIndex = i * samplesPerBucket;
            int endIndex = Math.min((i + 1) * samplesPerBucket, samples.length);
            short[] bucketSamples = Arrays.copyOfRange(samples, startIndex, endIndex);

            short max = Short.MIN_VALUE;
            short min = Short.MAX_VALUE;
            for (short sample : bucketSamples) {
                min = (short) Math.min(min,sample);
                max = (short) Math.max(max,sample);
            }

            extremes[i] = new short[]{max, min};
        }

        return extremes;
    }
}
