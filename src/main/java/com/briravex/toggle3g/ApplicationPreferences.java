/*
 * Holds the settings' default values, parsed once from string resources into static fields, and
 * wraps typed reads and writes of the shared preferences. Every getter and setter goes through
 * getPreferences(), which reaches the preferences through the Main instance, so these calls need
 * Main to have been created. Until initialize() runs, the defaults keep Java's zero values (false,
 * 0 or null), and callers passing them as fallbacks get those. Each put or remove writes a single
 * key with its own commit.
 */
package com.briravex.toggle3g;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

/**
 * Static access to the default shared preferences, the file the settings screen writes too. The
 * defaults are filled from resources by initialize(), which Main calls at start.
 */
public class ApplicationPreferences {
	public static boolean DISABLE_DATA_WHEN_SCREEN_OFF_DEFAULT;
	public static boolean ENABLE_DATA_WHEN_SCREEN_ON_DEFAULT;
	public static boolean DONT_DISABLE_MOBILE_DATA_WHEN_SCREEN_OFF_IF_TETHERING_DEFAULT;
	public static long TIME_TO_DISABLE_DATA_WHEN_SCREEN_OFF_DEFAULT;
	public static boolean ENABLE_MOBILE_DATA_EACH_TIME_WHEN_SCREEN_OFF_DEFAULT;
	public static int ENABLE_MOBILE_DATA_EACH_TIME_WHEN_SCREEN_OFF_TIME_DEFAULT;
	public static int ENABLE_MOBILE_DATA_EACH_TIME_WHEN_SCREEN_OFF_DURATION_DEFAULT;
	public static String SHOW_STATUSBAR_ICON_DEFAULT;
	public static String SHOW_STATUSBAR_NOTIFICATION_DEFAULT;
	public static boolean SHOW_NOTIFICATION_IN_LOCKSCREEN_DEFAULT;
	public static boolean DISABLE_DATA_WHEN_CONNECTED_TO_WIRELESS_NETWORK_DEFAULT;

	/**
	 * Paired by index with SHOW_STATUSBAR_NOTIFICATION_DESCRIPTIONS.
	 */
	public static final String[] SHOW_STATUSBAR_NOTIFICATION_VALUES = { "always", "only-while-mobile-data-connections-allowed", "never" };
	public static String[] SHOW_STATUSBAR_NOTIFICATION_DESCRIPTIONS;

	/**
	 * Lets initialize() run its body once per process; later calls return at once, whatever
	 * context they pass.
	 */
	private static boolean iInitialized = false;

	public static void initialize(Context context) {
		if (! iInitialized) {
			Resources resources = context.getResources();
			// Boolean.parseBoolean gives true only for "true" in any letter case; any other
			// resource text gives false rather than an error.
			DISABLE_DATA_WHEN_SCREEN_OFF_DEFAULT = Boolean.parseBoolean(resources.getString(R.string.disable_data_when_screen_off_default));
			ENABLE_DATA_WHEN_SCREEN_ON_DEFAULT = Boolean.parseBoolean(resources.getString(R.string.enable_data_when_screen_on_default));
			DONT_DISABLE_MOBILE_DATA_WHEN_SCREEN_OFF_IF_TETHERING_DEFAULT = Boolean.parseBoolean(resources.getString(R.string.dont_disable_mobile_data_when_screen_off_if_tethering_default));
			// Long.parseLong and Integer.parseInt, unlike the boolean parses, throw
			// NumberFormatException on text that is not a whole number.
			TIME_TO_DISABLE_DATA_WHEN_SCREEN_OFF_DEFAULT = Long.parseLong(resources.getString(R.string.time_to_disable_mobile_data_when_screen_off_default));
			ENABLE_MOBILE_DATA_EACH_TIME_WHEN_SCREEN_OFF_DEFAULT = Boolean.parseBoolean(resources.getString(R.string.enable_mobile_data_each_time_when_screen_off_default));
			ENABLE_MOBILE_DATA_EACH_TIME_WHEN_SCREEN_OFF_TIME_DEFAULT = Integer.parseInt(resources.getString(R.string.enable_mobile_data_each_time_when_screen_off_time_default));
			ENABLE_MOBILE_DATA_EACH_TIME_WHEN_SCREEN_OFF_DURATION_DEFAULT = Integer.parseInt(resources.getString(R.string.enable_mobile_data_each_time_when_screen_off_duration_default));
			// The status bar icon setting was stored as the notification setting before; both
			// share one default.
			SHOW_STATUSBAR_ICON_DEFAULT = SHOW_STATUSBAR_NOTIFICATION_DEFAULT = resources.getString(R.string.show_statusbar_icon_default);
			SHOW_NOTIFICATION_IN_LOCKSCREEN_DEFAULT = Boolean.parseBoolean(resources.getString(R.string.show_notification_in_lockscreen_default));
			DISABLE_DATA_WHEN_CONNECTED_TO_WIRELESS_NETWORK_DEFAULT = Boolean.parseBoolean(resources.getString(R.string.disable_data_when_connected_to_wireless_network_default));
			// Built in the order always, only while enabled, never, to match indices 0, 1 and 2 of
			// the values array.
			SHOW_STATUSBAR_NOTIFICATION_DESCRIPTIONS = new String[] {
					resources.getString(R.string.statusbar_icon_always),
					resources.getString(R.string.statusbar_icon_only_while_enabled),
					resources.getString(R.string.statusbar_icon_never),
			};
			// Set last, so if any lookup or parse above throws, the next call runs the whole body
			// again.
			iInitialized = true;
		}
	}

	/**
	 * Main.getInstance() stays null until Main.onCreate has run.
	 */
	public static SharedPreferences getPreferences() {
		return PreferenceKeys.getPreferences(Main.getInstance());
	}

	/**
	 * The default comes back only when the key is absent; SharedPreferences throws
	 * ClassCastException when the stored value has another type, so read each key with the getter
	 * that matches how it was written.
	 */
	public static boolean getBoolean(String key, boolean default_value) {
		return getPreferences().getBoolean(key, default_value);
	}

	public static int getInteger(String key, int default_value) {
		return getPreferences().getInt(key, default_value);
	}

	public static long getLong(String key, long default_value) {
		return getPreferences().getLong(key, default_value);
	}

	public static String getString(String key, String default_value) {
		return getPreferences().getString(key, default_value);
	}

	/**
	 * commit() writes to storage before returning, so the value is stored once the call ends; its
	 * success result is not passed on to the caller.
	 */
	public static void putBoolean(String key, boolean value) {
		getPreferences().edit().putBoolean(key, value).commit();
	}

	public static void putInteger(String key, int value) {
		getPreferences().edit().putInt(key, value).commit();
	}

	public static void putLong(String key, long value) {
		getPreferences().edit().putLong(key, value).commit();
	}

	public static void putString(String key, String value) {
		getPreferences().edit().putString(key, value).commit();
	}

	/**
	 * After removal, every getter returns the caller's default for this key again.
	 */
	public static void removeKey(String key) {
		getPreferences().edit().remove(key).commit();
	}
}
