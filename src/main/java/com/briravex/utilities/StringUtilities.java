package com.briravex.utilities;

public class StringUtilities {
	private static final String ELLIPSIS = "\u2026";

	/**
	 * Texts longer than max_length are cut and end in an ellipsis, so the result is never longer
	 * than max_length. Null stays null.
	 */
	public static String reduce(String text, int max_length) {
		if ((text == null) || (text.length() <= max_length)) return text;
		return text.substring(0, Math.max(0, max_length - ELLIPSIS.length())) + ELLIPSIS;
	}
}
