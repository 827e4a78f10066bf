package com.cyterix.decider.base.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

public class StringUtils {

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	/**
	 * reads the whole stream as UTF-8 text and closes it. On a read error
	 * returns what was read up to then.
	 */
	public static String convertStreamToString(InputStream is) {
		StringBuilder sb = new StringBuilder();
		Reader reader = new InputStreamReader(is, UTF_8);
		char[] buffer = new char[4096];
		try {
			int count;
			while ((count = reader.read(buffer)) != -1) {
				sb.append(buffer, 0, count);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	public static boolean isValidEmailAddress(String email) {
		return !TextUtils.isEmpty(email)
				&& Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
	}

	/**
	 * fills the positional placeholders (%1$s, %2$s ...) of the format with the args
	 */
	public static String getFormattedString(String format, String[] args) {
		return String.format(format, (Object[]) args);
	}

	public static String getFormattedString(Context context, int formatResId, String[] args) {
		return getFormattedString(context.getString(formatResId), args);
	}
}
