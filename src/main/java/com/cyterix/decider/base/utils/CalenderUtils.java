package com.cyterix.decider.base.utils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import java.util.Locale;

/**
 * Date/time helpers on Joda-Time. Every getFormattedDateTime returns
 * [0] the date in the output format, [1] the day of the week (e.g. "Monday"),
 * [2] the parsed org.joda.time.DateTime in the device's time zone;
 * or null when the input can't be parsed.
 */
public class CalenderUtils {

	/** Date/time format of the server (its times are UTC). */
	public static final String SERVER_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/** Output format when none is given. */
	public static final String DEFAULT_OUT_DATE_FORMAT = "dd MMM yyyy";

	public static Object[] getFormattedDateTime(String serverDateTime) {
		return getFormattedDateTime(serverDateTime, DEFAULT_OUT_DATE_FORMAT);
	}

	/**
	 * parses a server (UTC) date/time and formats it with outDateFormat
	 */
	public static Object[] getFormattedDateTime(String serverDateTime, String outDateFormat) {
		DateTime dateTime = parse(serverDateTime, SERVER_DATE_TIME_FORMAT, true);
		return dateTime == null ? null : toResult(dateTime, outDateFormat);
	}

	/**
	 * parses a date/time given in inDateFormat; when isUtc it is converted from UTC to
	 * the device's time zone, otherwise it is taken as local time
	 */
	public static Object[] getFormattedDateTime(String dateTime, String inDateFormat, boolean isUtc) {
		DateTime parsed = parse(dateTime, inDateFormat, isUtc);
		return parsed == null ? null : toResult(parsed, DEFAULT_OUT_DATE_FORMAT);
	}

	private static DateTime parse(String dateTime, String inDateFormat, boolean isUtc) {
		if (dateTime == null) {
			return null;
		}
		try {
			DateTimeFormatter formatter = DateTimeFormat.forPattern(inDateFormat).withLocale(Locale.US);
			if (isUtc) {
				return formatter.withZoneUTC().parseDateTime(dateTime.trim())
						.withZone(DateTimeZone.getDefault());
			}
			return formatter.withZone(DateTimeZone.getDefault()).parseDateTime(dateTime.trim());
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static Object[] toResult(DateTime dateTime, String outDateFormat) {
		String date = DateTimeFormat.forPattern(outDateFormat).withLocale(Locale.US).print(dateTime);
		String day = dateTime.dayOfWeek().getAsText(Locale.US);
		return new Object[] { date, day, dateTime };
	}
}
