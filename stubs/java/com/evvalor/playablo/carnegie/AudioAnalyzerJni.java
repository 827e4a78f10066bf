// Stand-in for the JNI wrapper of Carnegie Speech's native "Audio Analyzer" reading-fluency engine, because that proprietary .so (and its model files) can't be had here. It analyses the recorded samples with plain level measurements and answers in the result XML that com.evvalor.playablo.carnegie.Utils reads.
package com.evvalor.playablo.carnegie;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class AudioAnalyzerJni {

    public static final int STATE_IDLE = 0;
    public static final int STATE_PROCESSING = 1;
    public static final int STATE_RESULTAVAILABLE = 3;
    public static final int STATE_ERROR = -1;

    /** A frame's level (dB re one sample step) that counts as voiced at the least. */
    private static final double MIN_SPEECH_LEVEL = 45.0;
    /** Voiced frames must also stand this far above the background. */
    private static final double SPEECH_OVER_NOISE = 10.0;
    /** Silence that separates two bursts of speech. */
    private static final int PAUSE_MS = 150;

    private static String modelDir;
    private static int model;
    private static double wordStrictness = 0.5;
    private static int state = STATE_IDLE;
    private static String result;

    public static boolean initLib() {
        return true;
    }

    public static synchronized int InitAAModel(String modelDirectory, int modelType, String dataDirectory) {
        modelDir = modelDirectory;
        model = modelType;
        return 0;
    }

    public static synchronized void setwordstrictness(double strictness) {
        wordStrictness = strictness;
    }

    /** Analyses the samples against the request's text; the result is ready when this returns. */
    public static synchronized int requestprocessints(short[] samples, int sampleRate, String requestXml) {
        result = null;
        if (samples == null || sampleRate <= 0 || requestXml == null) {
            state = STATE_ERROR;
            return STATE_ERROR;
        }
        state = STATE_PROCESSING;
        result = analyse(samples, sampleRate, requestXml);
        state = STATE_RESULTAVAILABLE;
        return 0;
    }

    public static synchronized int resultState() {
        return state;
    }

    public static synchronized String getRequestResults() {
        return result;
    }

    private static String analyse(short[] samples, int sampleRate, String requestXml) {
        String reqId = attribute(requestXml, "AAReqID");
        String analysisId = attribute(requestXml, "analysisID");
        String text = unescape(element(requestXml, "text"));

        // 10 ms frames and their levels
        int frameSize = Math.max(1, sampleRate / 100);
        int frames = samples.length / frameSize;
        double[] levels = new double[frames];
        for (int f = 0; f < frames; f++) {
            double sum = 0;
            for (int i = f * frameSize; i < (f + 1) * frameSize; i++) {
                sum += (double) samples[i] * samples[i];
            }
            levels[f] = 20 * Math.log10(Math.max(1.0, Math.sqrt(sum / frameSize)));
        }
        double noise = 0;
        if (frames > 0) {
            double[] sorted = levels.clone();
            Arrays.sort(sorted);
            noise = sorted[frames / 10];
        }
        double threshold = Math.max(MIN_SPEECH_LEVEL, noise + SPEECH_OVER_NOISE);
        boolean[] voiced = new boolean[frames];
        int first = -1, last = -1;
        for (int f = 0; f < frames; f++) {
            voiced[f] = levels[f] >= threshold;
            if (voiced[f]) {
                if (first < 0) first = f;
                last = f;
            }
        }

        // bursts of speech separated by pauses
        int bursts = 0;
        int pauseFrames = PAUSE_MS / 10;
        int silentRun = pauseFrames;
        for (int f = 0; f < frames; f++) {
            if (voiced[f]) {
                if (silentRun >= pauseFrames) bursts++;
                silentRun = 0;
            } else {
                silentRun++;
            }
        }

        // the reference words, each given a share of the spoken span by its length
        String[] tokens = text.trim().isEmpty() ? new String[0] : text.trim().split("\\s+");
        List<Integer> wordIdx = new ArrayList<>();
        int totalWeight = 0;
        for (int i = 0; i < tokens.length; i++) {
            int letters = lettersIn(tokens[i]);
            if (letters > 0) {
                wordIdx.add(i);
                totalWeight += letters + 1;
            }
        }
        double strict = Math.max(0, Math.min(1, wordStrictness));
        double correctAt = 0.3 + 0.4 * strict;
        double heardAt = 0.15;

        String[] status = new String[tokens.length];
        double[] score = new double[tokens.length];
        int[] start = new int[tokens.length];
        int[] end = new int[tokens.length];
        int nCorr = 0, nErr = 0, nDel = 0;
        double scoreSum = 0;
        int spanFrames = first < 0 ? 0 : last - first + 1;
        int weightSoFar = 0;
        for (int i : wordIdx) {
            int weight = lettersIn(tokens[i]) + 1;
            int from = first < 0 ? 0 : first + (int) ((long) spanFrames * weightSoFar / totalWeight);
            int to = first < 0 ? 0 : first + (int) ((long) spanFrames * (weightSoFar + weight) / totalWeight);
            weightSoFar += weight;
            int voicedCount = 0;
            for (int f = from; f < to; f++) {
                if (voiced[f]) voicedCount++;
            }
            double fraction = to > from ? (double) voicedCount / (to - from) : 0;
            start[i] = from * 10;
            end[i] = to * 10;
            score[i] = Math.min(1.0, fraction / correctAt);
            if (fraction >= correctAt) {
                status[i] = "correct";
                nCorr++;
                scoreSum += score[i];
            } else if (fraction >= heardAt) {
                status[i] = "mispronounced";
                nErr++;
                scoreSum += score[i];
            } else {
                status[i] = "missed";
                score[i] = 0;
                nDel++;
            }
        }
        int nRef = wordIdx.size();
        int nIns = Math.max(0, bursts - nRef);
        int nSub = 0;
        int nHyp = nCorr + nErr + nSub + nIns;
        double pp = nCorr + nErr > 0 ? scoreSum / (nCorr + nErr) : 0;
        int speakingTime = spanFrames * 10;

        StringBuilder xml = new StringBuilder();
        xml.append("<AAResult AAReqID=\"").append(escape(reqId)).append("\">");
        xml.append("<analysis analysisID=\"").append(escape(analysisId)).append("\" analysisType=\"ReadingFluency\">");
        xml.append(String.format(Locale.US, "<noise level=\"%.1f\"/>", noise));
        xml.append(String.format(Locale.US, "<pronunciation score=\"%.2f\"/>", pp));
        xml.append("<summary nRef=\"").append(nRef).append("\" nHyp=\"").append(nHyp)
                .append("\" nCorr=\"").append(nCorr).append("\" nErr=\"").append(nErr)
                .append("\" nSub=\"").append(nSub).append("\" nDel=\"").append(nDel)
                .append("\" nIns=\"").append(nIns).append("\" speakingTime=\"").append(speakingTime).append("\"/>");
        xml.append("<words>");
        for (int i = 0; i < tokens.length; i++) {
            if (status[i] == null) {
                xml.append("<word status=\"text\">").append(escape(tokens[i])).append("</word>");
            } else {
                xml.append(String.format(Locale.US, "<word status=\"%s\" score=\"%.2f\" start=\"%d\" end=\"%d\">",
                        status[i], score[i], start[i], end[i]))
                        .append(escape(tokens[i])).append("</word>");
            }
        }
        xml.append("</words></analysis></AAResult>");
        return xml.toString();
    }

    private static int lettersIn(String token) {
        int n = 0;
        for (int i = 0; i < token.length(); i++) {
            if (Character.isLetterOrDigit(token.charAt(i))) n++;
        }
        return n;
    }

    private static String element(String xml, String name) {
        int open = xml.indexOf("<" + name + ">");
        int close = xml.indexOf("</" + name + ">");
        if (open < 0 || close < open) return "";
        return xml.substring(open + name.length() + 2, close);
    }

    private static String attribute(String xml, String name) {
        int at = xml.indexOf(name + "=\"");
        if (at < 0) return "";
        int from = at + name.length() + 2;
        int to = xml.indexOf('"', from);
        return to < 0 ? "" : xml.substring(from, to);
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
