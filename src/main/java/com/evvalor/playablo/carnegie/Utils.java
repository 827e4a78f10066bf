/*
 * Reads values out of the analyser's result XML with Android's pull parser and turns the word list
 * into marked-up HTML. Each public reader builds a new parser over the whole string and streams
 * forward until the tag it needs, so calls are independent and may come in any order. Parser
 * errors are rethrown as IOException, and a null result fails the same way, so callers handle one
 * exception type. Attribute readers return the raw text, or null when the tag or attribute is
 * absent.
 */
package com.evvalor.playablo.carnegie;

import android.util.Xml;

import com.evvalor.playablo.data.ReadingSummary;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;

/**
 * Reads the speech analyser's result XML (see AudioAnalyzerJni):
 * <pre>
 * &lt;AAResult AAReqID=".."&gt;&lt;analysis analysisID=".." analysisType="ReadingFluency"&gt;
 *   &lt;noise level="41.5"/&gt;
 *   &lt;pronunciation score="0.83"/&gt;
 *   &lt;summary nRef=".." nHyp=".." nCorr=".." nErr=".." nSub=".." nDel=".." nIns=".." speakingTime="ms"/&gt;
 *   &lt;words&gt;&lt;word status="correct|mispronounced|missed|text" score=".." start="ms" end="ms"&gt;word&lt;/word&gt;..&lt;/words&gt;
 * &lt;/analysis&gt;&lt;/AAResult&gt;
 * </pre>
 */
public class Utils {

    private static final String MISPRONOUNCED_OPEN = "<font style=\"background-color:yellow\" >";
    private static final String MISSED_OPEN = "<font style=\"background-color:red\" >";
    private static final String FONT_CLOSE = "</font>";

    /** Background noise level of the recording; above 59 it is too noisy. */
    public static String getAudioNoise(String aaResult) throws IOException {
        // Returns the level attribute's text unparsed; it is null when the result has no noise
        // tag.
        return attributeOf(aaResult, "noise", "level");
    }

    /** The read text as HTML: mispronounced words on yellow, missed words on red. */
    public static String printMarkedText(String aaResult) throws IOException {
        XmlPullParser parser = parserFor(aaResult);
        StringBuilder html = new StringBuilder();
        try {
            // Every word tag is visited in document order; its text is escaped before being
            // wrapped, so a word containing < cannot open a tag in the output.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "word".equals(parser.getName())) {
                    String status = parser.getAttributeValue(null, "status");
                    String word = htmlEncode(parser.nextText());
                    // Words are joined by single spaces with none before the first; e.g. a correct
                    // the followed by a mispronounced cat gives the, a space, then cat inside the
                    // yellow span.
                    if (html.length() > 0) {
                        html.append(' ');
                    }
                    if ("mispronounced".equals(status)) {
                        html.append(MISPRONOUNCED_OPEN).append(word).append(FONT_CLOSE);
                    } else if ("missed".equals(status)) {
                        html.append(MISSED_OPEN).append(word).append(FONT_CLOSE);
                    } else {
                        html.append(word);
                    }
                }
            }
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
        return html.toString();
    }

    /** Pronunciation score, 0..1. */
    public static String printPPScore(String aaResult) throws IOException {
        return attributeOf(aaResult, "pronunciation", "score");
    }

    public static ReadingSummary getReadingSummary(String aaResult) throws IOException {
        XmlPullParser parser = parserFor(aaResult);
        ReadingSummary summary = new ReadingSummary();
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Only the first summary tag is read; the loop stops there, and a result without
                // one returns the summary as freshly constructed.
                if (event == XmlPullParser.START_TAG && "summary".equals(parser.getName())) {
                    summary.setnRef(intAttribute(parser, "nRef"));
                    summary.setnHyp(intAttribute(parser, "nHyp"));
                    summary.setnCorr(intAttribute(parser, "nCorr"));
                    summary.setnErr(intAttribute(parser, "nErr"));
                    summary.setnSub(intAttribute(parser, "nSub"));
                    summary.setnDel(intAttribute(parser, "nDel"));
                    summary.setnIns(intAttribute(parser, "nIns"));
                    summary.setSpeakingTime(intAttribute(parser, "speakingTime"));
                    break;
                }
            }
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
        return summary;
    }

    /** The word without punctuation marks (an apostrophe inside the word stays). */
    public static String removePunctuations(String word) {
        if (word == null) {
            return null;
        }
        // The first pass removes punctuation and symbol characters except the apostrophe, the
        // second strips apostrophes at either end; e.g. 'don't!' becomes don't.
        return word.replaceAll("[\\p{P}\\p{S}&&[^']]", "").replaceAll("^'+|'+$", "");
    }

    /** Wraps marked-up text so that it is shown centred. */
    public static String getCenterString(String html) {
        // A null text yields an empty centred block.
        return "<div style=\"text-align:center\">" + (html == null ? "" : html) + "</div>";
    }

    private static String attributeOf(String xml, String tag, String attribute) throws IOException {
        XmlPullParser parser = parserFor(xml);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && tag.equals(parser.getName())) {
                    return parser.getAttributeValue(null, attribute);
                }
            }
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
        return null;
    }

    private static XmlPullParser parserFor(String xml) throws IOException {
        if (xml == null) {
            throw new IOException("No analyser result");
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            return parser;
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
    }

    private static int intAttribute(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        try {
            // A missing, blank or non-numeric attribute counts as 0, so one bad value does not
            // lose the rest of the summary.
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String htmlEncode(String text) {
        // The ampersand is replaced first; otherwise the entities made for < and > would
        // themselves be escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
