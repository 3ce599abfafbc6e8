/*
 * Keeps a long-running service that reacts to screen on and off broadcasts by switching mobile
 * data through a toggler service chosen by Android version, and shows a notification with the
 * current data state. Screen off disables data either at once or later through a delay alarm.
 * While the cycling preference is set, alarms then alternately enable data for a number of seconds
 * and disable it for a number of minutes, until screen on cancels them. The notification is
 * rebuilt when a toggler result broadcast arrives, or when a system settings change yields a state
 * different from the one last shown. setServiceState decides from the preferences whether the
 * service should run at all.
 */
package com.briravex.toggle3g;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.briravex.utilities.EnhancedAlarmsReceiver;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.ServiceNotification;
import com.briravex.utilities.WiFiUtilities;

public class MainService extends Service implements EnhancedAlarmsReceiver.EnhancedAlarmObserver, SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String ACTION_ENABLE_MOBILE_DATA = MainService.class.getName() + ".ENABLE_MOBILE_DATA";
	private static final String ACTION_DISABLE_MOBILE_DATA = MainService.class.getName() + ".DISABLE_MOBILE_DATA";
	private static final String ACTION_DISABLE_MOBILE_DATA_DELAYED = MainService.class.getName() + ".DISABLE_MOBILE_DATA_DELAYED";

	/**
	 * These are the three alarm actions this service observes, and cancelAlarms cancels exactly
	 * this set, so a new alarm action must be added here to be cleared on screen on and on
	 * destroy.
	 */
	private static final String[] OBSERVED_ALARMS = {
			ACTION_ENABLE_MOBILE_DATA,
			ACTION_DISABLE_MOBILE_DATA,
			ACTION_DISABLE_MOBILE_DATA_DELAYED,
	};

	private ScreenStateServiceNotification iNotification = null;
	private ScreenStateMonitorReceiver iReceiver = null;
	private SettingsObserver iSettingsObserver = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before the receiver and settings observer are enabled, because enabling them can
		// lead straight to update() and getCurrentState() calls on this object.
		iNotification = new ScreenStateServiceNotification(this);
		iReceiver = new ScreenStateMonitorReceiver(this);
		iReceiver.enable();
		iSettingsObserver = new SettingsObserver();
		iSettingsObserver.enable();
		ApplicationPreferences.getPreferences().registerOnSharedPreferenceChangeListener(this);
		EnhancedAlarmsReceiver.addObserver(this, OBSERVED_ALARMS);
		LogUtilities.show(this, "Service created");
		iNotification.update();
	}

	@Override
	public void onDestroy() {
		// The screen receiver is disabled before the alarms are cancelled, so a screen broadcast
		// can no longer schedule a new alarm once cancelAlarms has run.
		iSettingsObserver.disable();
		iReceiver.disable();
		iNotification.hide();
		ApplicationPreferences.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
		cancelAlarms();
		EnhancedAlarmsReceiver.removeObserver(this);
		super.onDestroy();
		LogUtilities.show(this, "Service destroyed");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int start_id) {
		// The system recreates a sticky service after killing it, and onCreate redoes all setup;
		// the start intent itself carries nothing to act on.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, and returning null tells the system so.
		return null;
	}

	private void cancelAlarms() {
		EnhancedAlarmsReceiver.cancel(this, OBSERVED_ALARMS);
	}

	/**
	 * new_state goes unused because build() reads the state again itself.
	 */
	private void onMobileDataStateChanged(int new_state) {
		iNotification.update();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences shared_preferences, String key) {
		// build() derives the notification priority from this setting, so the notification is
		// hidden and then rebuilt.
		if ("show-statusbar-icon".equals(key)) {
			iNotification.hide();
			iNotification.update();
		} else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && ("show-notification-in-lockscreen".equals(key))) {
			iNotification.update();
    	}
	}

	private void scheduleMobileDataOn() {
		// Schedules the next enable only while cycling is on. The preference is in minutes: 15
		// gives 15 * 60000 = 900000 ms.
		if (ApplicationPreferences.getBoolean("enable-mobile-data-each-time-when-screen-off",ApplicationPreferences.ENABLE_MOBILE_DATA_EACH_TIME_WHEN_SCREEN_OFF_DEFAULT)) {
			EnhancedAlarmsReceiver.schedule(this,ACTION_ENABLE_MOBILE_DATA, null, ApplicationPreferences.getInteger("enable-mobile-data-each-time-when-screen-off-time",ApplicationPreferences.ENABLE_MOBILE_DATA_EACH_TIME_WHEN_SCREEN_OFF_TIME_DEFAULT)*60000L);
		}
	}

	private void scheduleMobileDataOff() {
		if (ApplicationPreferences.getBoolean("enable-mobile-data-each-time-when-screen-off",ApplicationPreferences.ENABLE_MOBILE_DATA_EACH_TIME_WHEN_SCREEN_OFF_DEFAULT)) {
			// The preference is in seconds: 30 gives 30 * 1000 = 30000 ms.
			EnhancedAlarmsReceiver.schedule(this,ACTION_DISABLE_MOBILE_DATA, null, ApplicationPreferences.getInteger("enable-mobile-data-each-time-when-screen-off-duration",ApplicationPreferences.ENABLE_MOBILE_DATA_EACH_TIME_WHEN_SCREEN_OFF_DURATION_DEFAULT)*1000L);
		}
	}

	@Override
	public void onAlarm(String action, Object data) {
		// onScreenOff checks its own preference before it schedules the delayed disable, so that
		// disable runs even with cycling off. The scheduleMobileDataOn call that follows still
		// checks cycling and does nothing when it is off.
		boolean bypass_user_settings = ACTION_DISABLE_MOBILE_DATA_DELAYED.equals(action);
		LogUtilities.show(this, String.format("Received event '%s'", action));
		if (bypass_user_settings || ApplicationPreferences.getBoolean("enable-mobile-data-each-time-when-screen-off",ApplicationPreferences.ENABLE_MOBILE_DATA_EACH_TIME_WHEN_SCREEN_OFF_DEFAULT)) {
			Intent intent = null;
			// Below Jelly Bean no toggler is chosen, so the intent stays null and the alarm
			// neither toggles nor reschedules.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) intent = new Intent(this, LollipopMobileDataToggler.class);
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) intent = new Intent(this, PreLollipopMobileDataToggler.class);
			if (intent != null) {
				// Only ENABLE turns data on; DISABLE and DISABLE_DELAYED both send false.
				startService(intent.setAction(MobileDataToggler.ACTION_SET_MOBILE_DATA_STATE).putExtra(MobileDataToggler.EXTRA_STATE, ACTION_ENABLE_MOBILE_DATA.equals(action)));
				// Each alarm schedules the opposite one, so the chain of on, off after the
				// duration, and on again after the time repeats until cancelAlarms runs, for
				// example on screen on.
				if (ACTION_ENABLE_MOBILE_DATA.equals(action))
					scheduleMobileDataOff();
				else
					scheduleMobileDataOn();
			}
		} else
			LogUtilities.show(this, "Automatically enable/disable of mobile data for a while when screen off is disabled");
	}

	private void onScreenOn() {
		if (ApplicationPreferences.getBoolean("enable-mobile-data-when-screen-on", ApplicationPreferences.ENABLE_DATA_WHEN_SCREEN_ON_DEFAULT)) {
			Intent intent = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) intent = new Intent(this, LollipopMobileDataToggler.class);
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) intent = new Intent(this, PreLollipopMobileDataToggler.class);
			if (intent != null) startService(intent.setAction(MobileDataToggler.ACTION_SET_MOBILE_DATA_STATE).putExtra(MobileDataToggler.EXTRA_STATE, true));
		}
		// Runs even when the enable preference is off, which ends any pending delayed disable or
		// on/off cycle left from screen off.
		cancelAlarms();
	}

	private void onScreenOff() {
		// Disables only if the preference is set and either the tethering exception is off or no
		// tethering is active.
		if (ApplicationPreferences.getBoolean("disable-mobile-data-when-screen-off", ApplicationPreferences.DISABLE_DATA_WHEN_SCREEN_OFF_DEFAULT) &&
				((! ApplicationPreferences.getBoolean("dont-disable-mobile-data-when-screen-off-if-tethering", ApplicationPreferences.DONT_DISABLE_MOBILE_DATA_WHEN_SCREEN_OFF_IF_TETHERING_DEFAULT)) ||
						(! WiFiUtilities.isTetheringActive(this)))) {
			Intent intent = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) intent = new Intent(this, LollipopMobileDataToggler.class);
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) intent = new Intent(this, PreLollipopMobileDataToggler.class);
			if (intent != null) {
				// Clears alarms left from an earlier screen off, so only one chain is pending.
				cancelAlarms();
				final long time_before_set_data_off_when_screen_off = ApplicationPreferences.getLong("time-to-disable-mobile-data-when-screen-off", ApplicationPreferences.TIME_TO_DISABLE_DATA_WHEN_SCREEN_OFF_DEFAULT);
				// A delay of zero or less disables at once and starts the cycle. Otherwise the
				// value goes to schedule unchanged, in the same unit the other calls produce by
				// multiplying into milliseconds, and onAlarm performs the disable later.
				if (time_before_set_data_off_when_screen_off <= 0) {
					startService(intent.setAction(MobileDataToggler.ACTION_SET_MOBILE_DATA_STATE).putExtra(MobileDataToggler.EXTRA_STATE, false));
					scheduleMobileDataOn();
				} else EnhancedAlarmsReceiver.schedule(this,ACTION_DISABLE_MOBILE_DATA_DELAYED, null, time_before_set_data_off_when_screen_off);
			}
		}
	}

	/**
	 * Starts the service if any one of three preferences needs it and stops it otherwise. For
	 * example, both data preferences off and the icon set to "never" give stopService. Starting a
	 * service that is already running only delivers another onStartCommand.
	 */
	public static void setServiceState(Context context) {
		Intent intent = new Intent(context, MainService.class);
		boolean needs_to_be_run = false;
		if (ApplicationPreferences.getBoolean("enable-mobile-data-when-screen-on", ApplicationPreferences.ENABLE_DATA_WHEN_SCREEN_ON_DEFAULT)) {
			needs_to_be_run = true;
		} else if (ApplicationPreferences.getBoolean("disable-mobile-data-when-screen-off", ApplicationPreferences.DISABLE_DATA_WHEN_SCREEN_OFF_DEFAULT)) {
			needs_to_be_run = true;
		} else if (! "never".equals(ApplicationPreferences.getString("show-statusbar-icon",ApplicationPreferences.SHOW_STATUSBAR_ICON_DEFAULT))) {
			needs_to_be_run = true;
		}
    	if (needs_to_be_run) context.startService(intent);
    	else context.stopService(intent);
	}

	private class ScreenStateMonitorReceiver extends EnhancedBroadcastReceiver {

		public ScreenStateMonitorReceiver(Context context) {
			super(context);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtilities.show(this, String.format("Received event '%s'", action));
			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				onScreenOff();
			} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
				onScreenOn();
			} else if (MobileDataToggler.ACTION_MOBILE_DATA_STATE_CHANGED.equals(action)) {
				// STATE_UNKNOWN if the broadcast carries no state.
				onMobileDataStateChanged(intent.getIntExtra(MobileDataToggler.EXTRA_STATE, MobileDataToggler.STATE_UNKNOWN));
			}
		}

		@Override
		protected void onEnabled() {
			// Runs the same handler a screen broadcast would, using the screen state at the moment
			// the receiver is enabled. isInteractive is used from API 20, and isScreenOn before
			// that.
			PowerManager power_manager = (PowerManager) getSystemService(POWER_SERVICE);
			boolean screen_on = false;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) screen_on = power_manager.isInteractive();
			else screen_on = power_manager.isScreenOn();
			if (screen_on) onScreenOn();
			else onScreenOff();
		}
		
		public void enable() {
			// Listens for the two screen broadcasts and for the togglers' result broadcast.
			enable(new String[] {
				Intent.ACTION_SCREEN_OFF,
				Intent.ACTION_SCREEN_ON,
				MobileDataToggler.ACTION_MOBILE_DATA_STATE_CHANGED,
			});
		}
	}

	/**
	 * Observes the whole Global settings table, or Secure before API 17, descendants included, and
	 * leaves onChange to filter what matters.
	 */
	class SettingsObserver extends ContentObserver {
	    public SettingsObserver() {
	        super(null);
	    }

	    @Override
	    public void onChange(boolean selfChange) {
	        int new_state = WidgetService.getMobileDataState(getBaseContext());
	    	// Compares with the state last shown, so settings changes that leave mobile data as it
	    	// was do not rebuild the notification.
	    	if (iNotification.getCurrentState() != new_state) {
	    		onMobileDataStateChanged(new_state);
	    	}
	    }

	    public void enable() {
	    	getContentResolver().registerContentObserver(
	    			Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? Settings.Global.CONTENT_URI : Settings.Secure.CONTENT_URI, true, this);
	    }

	    public void disable() {
	    	getContentResolver().unregisterContentObserver(this);
	    }
	}
	
	/**
	 * Notification whose text, colour, priority and toggle button all follow the state read at
	 * each build.
	 */
	private class ScreenStateServiceNotification extends ServiceNotification {
		/**
		 * Also serves as the request code of both PendingIntents built below.
		 */
		private static final int NOTIFICATION_ID = 1001;
		/**
		 * STATE_UNKNOWN until the first build. After that it always holds the state shown by the
		 * last build.
		 */
		private int iState = MobileDataToggler.STATE_UNKNOWN;

    	public ScreenStateServiceNotification(Service service) {
			super(service, NOTIFICATION_ID, true);
		}

		@Override
		@SuppressLint("InlinedApi")
		protected synchronized Notification build() {
			// Kept so the build can tell whether the state changed since the last build.
			final int previous_state = iState;
			iState = WidgetService.getMobileDataState(getBaseContext());
			NotificationCompat.Builder notification = new NotificationCompat.Builder(getBaseContext());
			notification.setDefaults(0);
			notification.setContentTitle(getString(R.string.app_name));
			String text = null;
			if (iState == MobileDataToggler.STATE_ENABLED) text = getString(R.string.mobile_data_state_is_enabled);
			else if (iState == MobileDataToggler.STATE_DISABLED) text = getString(R.string.mobile_data_state_is_disabled);
			else text = getString(R.string.mobile_data_state_is_unknown);
			notification.setContentText(text);
			notification.setContentIntent(PendingIntent.getActivity(getBaseContext(), NOTIFICATION_ID,
					new Intent(getBaseContext(), MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT, null));
			notification.setSmallIcon(R.drawable.ic_stat_mobile_data_enabled);

			// One colour marks enabled, and a second one marks both disabled and unknown.
			notification.setColor(iState == MobileDataToggler.STATE_ENABLED ? 0xFF008000 : 0xFFFF0000);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) notification.setVisibility(
					ApplicationPreferences.getBoolean("show-notification-in-lockscreen",ApplicationPreferences.SHOW_NOTIFICATION_IN_LOCKSCREEN_DEFAULT) ?
							Notification.VISIBILITY_PUBLIC : Notification.VISIBILITY_SECRET);
			final String show_statusbar_icon = ApplicationPreferences.getString("show-statusbar-icon",ApplicationPreferences.SHOW_STATUSBAR_ICON_DEFAULT);
			// Under "always", priority is HIGH on the build where the state changed and DEFAULT
			// otherwise. "only-while-mobile-data-connections-allowed" does the same only while
			// data is enabled. Every other case gets MIN, so a change to disabled under that
			// setting gives MIN.
			if ("always".equals(show_statusbar_icon))
				notification.setPriority(iState != previous_state ? Notification.PRIORITY_HIGH : Notification.PRIORITY_DEFAULT);
			else if ((iState == MobileDataToggler.STATE_ENABLED) && ("only-while-mobile-data-connections-allowed".equals(show_statusbar_icon))) {
				notification.setPriority(iState != previous_state ? Notification.PRIORITY_HIGH : Notification.PRIORITY_DEFAULT);
			} else {
				notification.setPriority(Notification.PRIORITY_MIN);
			}
    		// There is no button while the state is unknown. The label names the opposite of the
    		// current state, and the intent asks WidgetService to toggle.
    		if (iState != MobileDataToggler.STATE_UNKNOWN) notification.addAction(0, getString(iState == MobileDataToggler.STATE_ENABLED ? R.string.disable_mobile_data : R.string.enable_mobile_data).toUpperCase(),PendingIntent.getService(getBaseContext(),
    				NOTIFICATION_ID, new Intent(getBaseContext(), WidgetService.class).setAction(WidgetService.ACTION_TOGGLE_MOBILE_CONNECTION_STATE), PendingIntent.FLAG_UPDATE_CURRENT));
			return notification.build();
		}
		
		public int getCurrentState() {
			return iState;
		}
	}
}
