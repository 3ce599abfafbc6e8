/*
 * Runs one-time startup, loading preference defaults and registering the screen-off receiver, and
 * skips repeat calls.
 */
package com.briravex.toggle3g;

import android.content.Context;

public class Project {
	private static boolean iInitializated = false;
	
	public static void initialize(Context context) {
		if (! iInitializated) {
			PreferenceKeys.initialize(context);
			ScreenStateReceiver.startReceiver(context);
			iInitializated = true;
		}
	}
}
