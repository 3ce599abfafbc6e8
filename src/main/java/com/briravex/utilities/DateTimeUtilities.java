/*
 * Formats epoch milliseconds as year-month-day, 24-hour time text in the default time zone, with a
 * new formatter per call.
 */
package com.briravex.utilities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtilities {
	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static String getTimeString(long millis) {
		return new SimpleDateFormat(TIME_FORMAT, Locale.US).format(new Date(millis));
	}

	public static String getNowString() {
		return getTimeString(System.currentTimeMillis());
	}
}
