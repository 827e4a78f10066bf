package com.cyterix.decider.base.utils;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import org.json.JSONArray;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

public class Utils {

	/**
	 * queues the text on the text-to-speech engine, after anything already queued
	 */
	public static void speak(CharSequence text, TextToSpeech textToSpeech) {
		if (textToSpeech == null || TextUtils.isEmpty(text)) {
			return;
		}
		textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null, String.valueOf(System.nanoTime()));
	}

	/**
	 * sleeps the current thread; an interruption ends the sleep early
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static int dpToPx(int dp, Context context) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * centered MathView (TeX) content, in a larger font on tablets
	 */
	public static String getLatexCenterString(String text, boolean isTablet) {
		return "<div style=\"text-align:center;font-size:" + (isTablet ? "24px" : "16px") + ";\">"
				+ text + "</div>";
	}

	/**
	 * centered MathView (TeX) content in white text
	 */
	public static String getLatexCenterStringWithWhiteText(String text) {
		return "<div style=\"text-align:center;color:#FFFFFF;\">" + text + "</div>";
	}

	/**
	 * an HTML page for a WebView showing the text centered in white on a transparent background
	 */
	public static String getCenterStringWithWhiteText(String text) {
		return "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"></head>"
				+ "<body style=\"margin:0;text-align:center;color:#FFFFFF;background-color:transparent;\">"
				+ text + "</body></html>";
	}

	/**
	 * drops the correct answer from the start of the feedback (with the separators after it),
	 * so that only the explanation remains
	 */
	public static String removeAnswerFromFeedback(String feedback, String correctAnswer) {
		if (feedback == null) {
			return "";
		}
		String result = feedback.trim();
		if (!TextUtils.isEmpty(correctAnswer)) {
			String answer = correctAnswer.trim();
			if (answer.length() > 0 && result.toLowerCase(Locale.US).startsWith(answer.toLowerCase(Locale.US))) {
				result = result.substring(answer.length());
				int index = 0;
				while (index < result.length() && " \t\n:-.,;".indexOf(result.charAt(index)) >= 0) {
					index++;
				}
				result = result.substring(index);
			}
		}
		return result;
	}

	public static JSONArray getJsonArray(List<String> list) {
		JSONArray jsonArray = new JSONArray();
		for (String item : list) {
			jsonArray.put(item);
		}
		return jsonArray;
	}

	/**
	 * amount in rupees as shown on the payment screen, e.g. "Rs.12.5"
	 */
	public static String getRupeeValue(float amount) {
		return "Rs." + new DecimalFormat("0.##").format(amount);
	}
}
