/*
 * Tracks whether the device is on a Wi-Fi network and turns mobile data off while it is connected,
 * then back on when it is not, depending on user preferences and the screen state. onReceive
 * passes Wi-Fi network-state broadcasts to onNetworkStateChanged, which updates the shared static
 * connection flag and calls doProcess. isConnected and onPreferencesChanged first fill that flag
 * from ConnectivityManager if no event has set it yet. doProcess reads the preferences and calls
 * setMobileDataState, which only calls the WidgetService setter when the current state differs
 * from the request.
 */
package com.briravex.toggle3g;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.ScreenUtilities;

public class WifiStateChangedReceiver extends BroadcastReceiver {
	/**
	 * These static fields are shared by every receiver instance and by the static entry points.
	 * iConnectedInitialized stays false until a broadcast or initialize has set iConnected, and
	 * initialize does not run after that.
	 */
	private static boolean iConnectedInitialized = false;
	private static boolean iConnected = false;
	
	private static void setMobileDataState(Context pContext, boolean pEnabled) {
		// STATE_UNKNOWN counts as different, so the setter is called for either request.
		int state = WidgetService.getMobileDataState(pContext);
		// For example, a request for false while the state is STATE_ENABLED calls the setter with
		// false, but a request for false while the state is STATE_DISABLED goes to the log branch.
		if ((! pEnabled) && (state != MobileDataToggler.STATE_DISABLED)) WidgetService.setMobileDataState(pContext, false);
		else if ((pEnabled) && (state != MobileDataToggler.STATE_ENABLED)) WidgetService.setMobileDataState(pContext, true);
		else LogUtilities.show(WifiStateChangedReceiver.class, String.format("Mobile data are already %s", (pEnabled)?("enabled"):("disabled")));
	}
	
	private static void doProcess(Context pContext) {
		// When this preference is off, nothing happens and mobile data is left as it is in every
		// case.
		if (ApplicationPreferences.getBoolean("disable-mobile-data-when-connected-to-wireless-network",
							ApplicationPreferences.DISABLE_DATA_WHEN_CONNECTED_TO_WIRELESS_NETWORK_DEFAULT)) {
			// A Wi-Fi connection takes priority, so data is turned off whatever the screen state.
			if (iConnected) {
				LogUtilities.show(WifiStateChangedReceiver.class, "Disabling mobile data due to WiFi connection established");
				setMobileDataState(pContext, false);
			} else if (ScreenUtilities.isScreenOn(pContext)) {
				LogUtilities.show(WifiStateChangedReceiver.class, "Enabling mobile data due to screen is on");
				if (ApplicationPreferences.getBoolean("disable-mobile-data-when-connected-to-wireless-network",
						ApplicationPreferences.DISABLE_DATA_WHEN_CONNECTED_TO_WIRELESS_NETWORK_DEFAULT)) setMobileDataState(pContext, true);
			} else if (ApplicationPreferences.getBoolean("disable-mobile-data-when-screen-off", ApplicationPreferences.DISABLE_DATA_WHEN_SCREEN_OFF_DEFAULT)) LogUtilities.show(WifiStateChangedReceiver.class, "Screen is off and configured to set data off when screen off");
			else {
				// With the screen off and the screen-off preference false, data is enabled, the
				// same as when the screen is on.
				LogUtilities.show(WifiStateChangedReceiver.class, "Enabling mobile data due to screen is off but not configured to set data off when screen off");
				if (ApplicationPreferences.getBoolean("disable-mobile-data-when-connected-to-wireless-network",
						ApplicationPreferences.DISABLE_DATA_WHEN_CONNECTED_TO_WIRELESS_NETWORK_DEFAULT)) setMobileDataState(pContext, true);
			}
		}
	}
	
	@SuppressLint("InlinedApi")
	private void onNetworkStateChanged(Context pContext, Intent pIntent) {
		// A null extra goes to the log branch and changes no state.
		NetworkInfo info = pIntent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		if (info != null) {
			NetworkInfo.State state = info.getState();
			// Other states, such as CONNECTING, are ignored and leave the flag unchanged.
			if (state == NetworkInfo.State.CONNECTED) {
				// Repeated CONNECTED broadcasts are skipped once the flag already says connected,
				// so doProcess runs only on a change. The first event before initialization is
				// always processed.
				if ((iConnectedInitialized) && (iConnected)) LogUtilities.show(this, "WiFi connected event has been processed in the past");
				else {
					LogUtilities.show(this, "Connected to a wifi network");
					iConnected = true;
					iConnectedInitialized = true;
					doProcess(pContext);
				}
			} else if (state == NetworkInfo.State.DISCONNECTED) {
				if ((iConnectedInitialized) && (! iConnected)) LogUtilities.show(this, "WiFi disconnected event has been processed in the past");
				else {
					LogUtilities.show(this, "Disconnected from a wifi network");
					iConnected = false;
					iConnectedInitialized = true;
					doProcess(pContext);
				}
			}
		} else LogUtilities.show(this, "Intent don't contains info about the updated wifi state");
	}
	
	@Override
	public void onReceive(Context pContext, Intent pIntent) {
		String action = pIntent.getAction();
		LogUtilities.show(this, String.format("Received event: %s", action));
		// Other actions are only logged.
		if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) onNetworkStateChanged(pContext, pIntent);
	}
	
	private static void initialize(Context pContext) {
		ConnectivityManager connectivity = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			// From Lollipop on, every network is scanned for a connected Wi-Fi network; older
			// versions query the Wi-Fi type directly.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Network[] networks = connectivity.getAllNetworks();
				if (networks != null) {
					for (Network network : networks) {
						NetworkInfo info = connectivity.getNetworkInfo(network);
						if ((info != null) && (info.getType() == ConnectivityManager.TYPE_WIFI) && (info.isConnected())) {
							iConnected = true;
							break;
						}
					}
				}
			} else {
				NetworkInfo info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if ((info != null) && (info.isConnected())) iConnected = true;
			}
		}
		// This is set even when the service is missing or no Wi-Fi is found, which leaves
		// iConnected false, so the lookup runs at most once.
		iConnectedInitialized = true;
	}
	
	public static boolean isConnected(Context pContext) {
		if (! iConnectedInitialized) initialize(pContext);
		return iConnected;
	}
	
	public static void onPreferencesChanged(Context pContext) {
		if (! iConnectedInitialized) initialize(pContext);
		// The rules are applied again right away, so a changed preference takes effect without
		// waiting for a Wi-Fi event.
		doProcess(pContext);
	}
	
}
