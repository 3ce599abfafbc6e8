/*
 * Writes log lines under one shared tag, each shaped as "subtitle: text". The error variant logs
 * the exception message and also prints the stack trace.
 */
package com.briravex.utilities;

import android.util.Log;

public class Debug {
	
	private static String LOG_TITLE = "Toggle3G";
	
	public static void e(String subtitle, Exception e) {
		Log.e(LOG_TITLE, String.format("%s: %s", subtitle, e.getMessage()));
		e.printStackTrace();
	}
	
	public static void d(String subtitle, String text) {
		Log.d(LOG_TITLE, String.format("%s: %s", subtitle, text));
		
	}
	
	public static void i(String subtitle, String text) {
		Log.i(LOG_TITLE, String.format("%s: %s", subtitle, text));
		
	}
}
