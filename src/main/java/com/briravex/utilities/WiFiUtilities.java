/*
 * Reports whether Wi-Fi hotspot tethering is on by calling a WifiManager method through
 * reflection.
 */
package com.briravex.utilities;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

public class WiFiUtilities {
	// isWifiApEnabled is a hidden API, so it is reached through reflection
	private static boolean _isTetheringActive(Context context) throws Exception {
		WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		Method method = manager.getClass().getDeclaredMethod("isWifiApEnabled");
		method.setAccessible(true);
		return (Boolean)method.invoke(manager);
	}

	public static boolean isTetheringActive(Context context) {
		boolean active = false;
		// Any exception yields false, so false covers both tethering being off and the check being
		// unavailable; canCheckIfTetheringActive tells the two apart.
		try {active = _isTetheringActive(context);} catch (Exception e) {}
		return active;
	}

	public static boolean canCheckIfTetheringActive(Context context) {
		boolean can = false;
		// Success here depends only on the call completing, not on the value it returns.
		try {_isTetheringActive(context); can = true;} catch (Exception e) {}
		return can;
	}
}
