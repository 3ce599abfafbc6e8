package com.briravex.utilities;

/**
 * Logs through Debug, with the simple class name of the source (an instance or a Class) as the
 * subtitle.
 */
public class LogUtilities {
	private static String getSubtitle(Object source) {
		return ((source instanceof Class) ? (Class<?>) source : source.getClass()).getSimpleName();
	}

	public static void show(Object source, String text) {
		Debug.d(getSubtitle(source), text);
	}

	public static void show(Object source, Exception e) {
		Debug.e(getSubtitle(source), e);
	}
}
