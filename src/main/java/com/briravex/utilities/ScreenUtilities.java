/*
 * Reports whether the device is interactive, using whichever PowerManager call the running API
 * level provides.
 */
package com.briravex.utilities;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

public class ScreenUtilities {
	public static boolean isScreenOn(Context context) {
	    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);  
	    // isInteractive exists from API 20; older releases only offer isScreenOn.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) return powerManager.isInteractive();
	    else return powerManager.isScreenOn();
	}
}
