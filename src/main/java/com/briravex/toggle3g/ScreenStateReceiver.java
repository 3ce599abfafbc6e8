/*
 * Registers a single receiver for screen-off broadcasts on the application context and forwards
 * each broadcast to ScreenStateService.
 */
package com.briravex.toggle3g;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import com.briravex.utilities.Debug;

public class ScreenStateReceiver extends BroadcastReceiver {
	private static final String LOG_SUBTITLE = "ScreenStateReceiver";

	@Override
	public void onReceive(Context context, Intent intent) { screenIsOff(context); }

	private static void screenIsOff(Context context) {
		Debug.d(LOG_SUBTITLE, "Screen is off");
		ScreenStateService.screenIsOff(context);
	}

	private static ScreenStateReceiver iInstance = null;
	
	public static synchronized void startReceiver(Context context) {
		if (iInstance == null) {
			iInstance = new ScreenStateReceiver();
			context.getApplicationContext().registerReceiver(iInstance, new IntentFilter(Intent.ACTION_SCREEN_OFF));
			// If the screen is already off at registration, its broadcast came earlier and was
			// missed, so it is handled right away.
			if (! ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isScreenOn()) screenIsOff(context);
		}
	}
}
