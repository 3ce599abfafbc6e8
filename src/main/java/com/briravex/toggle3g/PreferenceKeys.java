/*
 * Holds the preference key names, loads their default values once from string resources, and
 * builds per-widget preference keys and icon file paths. Every accessor goes through
 * getPreferences, which runs initialize first, so the defaults are filled before callers pass them
 * to the shared preferences. Per-widget entries live in the default preferences under a
 * "widget_<id>_" prefix. Each widget's enabled and disabled icons are saved as files named the
 * same way in the app's files directory, and deleting a widget removes both the entries and the
 * files.
 */
package com.briravex.toggle3g;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.briravex.utilities.BitmapUtilities;

public class PreferenceKeys {
	public static final String USE_LEGACY_MODE = "use_legacy_mode";
    /**
     * Default fields stay false or null until initialize has run. They are not final because their
     * values come from resources at run time.
     */
    public static boolean USE_LEGACY_MODE_DEFAULT;
	public static final String DONATION_UNLOCKED_KEY = "features_unlocked";
    public static final String INCLUDE_MMS_APNS = "include_mms_apns";
    public static boolean INCLUDE_MMS_APNS_DEFAULT;
    public static final String APPLY_GET_STATE_WORKAROUND = "apply_get_state_workaround";
    public static boolean APPLY_GET_STATE_WORKAROUND_DEFAULT;
    public static final String STATUSBAR_NOTIFICATION = "statusbar_notification";
    public static boolean STATUSBAR_NOTIFICATION_DEFAULT;
    public static final String STATUSBAR_NOTIFICATION_ON_CONNECT_STATE_CHANGED = "statusbar_notification_on";
    public static boolean STATUSBAR_NOTIFICATION_ON_CONNECT_STATE_CHANGED_DEFAULT;
    public static final String SOUND_NOTIFICATION_ON_ENABLE = "sound_notification_on_enable";
    public static boolean SOUND_NOTIFICATION_ON_ENABLE_DEFAULT;
    public static final String SOUND_NOTIFICATION_ON_DISABLE = "sound_notification_on_disable";
    public static boolean SOUND_NOTIFICATION_ON_DISABLE_DEFAULT;
    public static final String DISABLE_DATA_WHEN_SCREEN_OFF = "disable_data_when_screen_off";
    public static boolean DISABLE_DATA_WHEN_SCREEN_OFF_DEFAULT;
    public static final String ENABLE_DATA_WHEN_SCREEN_ON = "enable_data_when_screen_on";
    public static boolean ENABLE_DATA_WHEN_SCREEN_ON_DEFAULT;
    public static final String ICONS_STYLE = "icons_style";
    public static String ICONS_STYLE_DEFAULT;
    public static final String HIDE_WIDGET_LABEL = "hide_label";
    public static String HIDE_WIDGET_LABEL_DEFAULT;
    
    public static final String WIDGET_ICONS_STYLE = "icons_style";
    public static final String SIMCARD_ICONS_STYLE = "preview_simcard";
    public static final String PLUG_ICONS_STYLE = "preview_plug";
    public static final String CUSTOM_ICONS_STYLE = "preview_custom";
    
    private static final String WIDGET_KEY_PREFIX = "widget_";
	private static final String DISABLED_WIDGET_PREFIX = "disabled_image";
    private static final String ENABLED_WIDGET_PREFIX = "enabled_image";
 
    /**
     * Set once, so the resources are parsed only on first use.
     */
    private static boolean iInitialized = false;
    
    public static void initialize(Context context) {
    	if (! iInitialized) {
    		Resources resources = context.getResources();
    		// Boolean.parseBoolean yields true only for "true", ignoring case. Any other text
    		// gives false.
    		USE_LEGACY_MODE_DEFAULT = Boolean.parseBoolean(resources.getString(R.string.use_legacy_mode_default));
    		INCLUDE_MMS_APNS_DEFAULT = Boolean.parseBoolean(resources.getString(R.string.include_mms_apns_default));
    		APPLY_GET_STATE_WORKAROUND_DEFAULT = Boolean.parseBoolean(resources.getString(R.string.apply_get_state_workaround_default));
    		STATUSBAR_NOTIFICATION_DEFAULT = Boolean.parseBoolean(resources.getString(R.string.statusbar_notification_default));
    		STATUSBAR_NOTIFICATION_ON_CONNECT_STATE_CHANGED_DEFAULT = Boolean.parseBoolean(resources.getString(R.string.statusbar_notification_on_connection_state_change_default));
    		SOUND_NOTIFICATION_ON_ENABLE_DEFAULT = Boolean.parseBoolean(resources.getString(R.string.sound_notification_on_enable_default));
    		SOUND_NOTIFICATION_ON_DISABLE_DEFAULT = Boolean.parseBoolean(resources.getString(R.string.sound_notification_on_disable_default));
    		DISABLE_DATA_WHEN_SCREEN_OFF_DEFAULT = Boolean.parseBoolean(resources.getString(R.string.disable_data_when_screen_off_default));
    		ENABLE_DATA_WHEN_SCREEN_ON_DEFAULT = Boolean.parseBoolean(resources.getString(R.string.enable_data_when_screen_on_default));
    		ICONS_STYLE_DEFAULT = resources.getString(R.string.icons_style_default);
    		HIDE_WIDGET_LABEL_DEFAULT = resources.getString(R.string.hide_label_default);
    		iInitialized = true;
    	}
    }
    
	/**
	 * Initializes first. In getPreferences(context).getBoolean(KEY, DEFAULT), the receiver is
	 * evaluated before the DEFAULT argument, so the default is already loaded when it is read.
	 */
	public static SharedPreferences getPreferences(Context context) {
		initialize(context);
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * For widget id 7 the prefix is "widget_7_". The trailing underscore keeps it from matching
	 * the keys of widget 71.
	 */
	private static String getWidgetPreferencePrefix(int appWidgetId) { return WIDGET_KEY_PREFIX + Integer.toString(appWidgetId) + "_"; }
	
	private static String getWidgetPreferenceKey(int appWidgetId, String key) { return getWidgetPreferencePrefix(appWidgetId) + key; }

	public static void setWidgetPreference(Context context, int appWidgetId, String key, String value) {
    	SharedPreferences.Editor editor = getPreferences(context).edit();
    	editor.putString(getWidgetPreferenceKey(appWidgetId, key), value);
    	// commit writes the change synchronously before returning.
    	editor.commit();
	}

	public static String getWidgetPreference(Context context, int appWidgetId, String key, String defaultValue) {
		return getPreferences(context).getString(getWidgetPreferenceKey(appWidgetId, key), defaultValue);
	}

	public static void setWidgetImage(Context context, int appWidgetId, boolean state, Bitmap iconBitmap) {
		BitmapUtilities.setBitmap(context, iconBitmap, getWidgetImagePathname(context, state, appWidgetId));
	}

	public static String getWidgetImagePathname(Context context, boolean state, int appWidgetId) {
        // For widget 7 in the enabled state, this gives the files directory path followed by
        // "/widget_7_enabled_image".
        return context.getFilesDir().getAbsolutePath() + "/" + getWidgetPreferenceKey(appWidgetId, (state ? ENABLED_WIDGET_PREFIX : DISABLED_WIDGET_PREFIX));
	}

	public static void deleteWidgetPreferences(Context context, int appWidgetId) {
		SharedPreferences.Editor editor = getPreferences(context).edit();
		// Removes every matching key through one editor and commits once. The image files are not
		// preference entries, so they are deleted separately below.
		for (String key : getPreferences(context).getAll().keySet()) if (key.startsWith(getWidgetPreferencePrefix(appWidgetId))) editor.remove(key);
		editor.commit();
		BitmapUtilities.removeBitmap(PreferenceKeys.getWidgetImagePathname(context, true, appWidgetId));
		BitmapUtilities.removeBitmap(PreferenceKeys.getWidgetImagePathname(context, false, appWidgetId));
	}
}
