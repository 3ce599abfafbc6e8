/*
 * Keeps a status-bar notification in step with the mobile data state while the service runs. On
 * creation a SettingsObserver reads the current state through WidgetService.getMobileDataState,
 * shows or hides the notification to match, and then watches the system settings. On each settings
 * change it reads the state again and acts only when the value has changed. The static
 * setServiceState, called from onActivityResume and onActivityPause, stops the service while the
 * activity is visible or when the "show-statusbar-icon" preference is "never", and starts it
 * otherwise.
 */
package com.briravex.toggle3g;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.briravex.utilities.LogUtilities;

public class MobileDataAvailabilityChangedService extends Service {
	/**
	 * Fixed id, so each showNotification call replaces the same notification and hideNotification
	 * cancels exactly that one.
	 */
	static private final int NOTIFICATION_ID = 101;
	/**
	 * Request codes 20001 for the open-app intent and 20002 for the toggle intent keep the two
	 * PendingIntents separate.
	 */
	static private final int PENDING_INTENT_FIRST_ID = 20001;
	
	/**
	 * Static, so the static helpers and every service instance share it; it is true between
	 * onActivityResume and onActivityPause.
	 */
	static private boolean iActivityVisible = false;
	
	private SettingsObserver iSettingsObserver = null;
	
	@Override
	public void onCreate() {
		super.onCreate();

		// enable() sets the notification for the current state before it registers, so the
		// notification is correct even if no setting ever changes.
		iSettingsObserver =  new SettingsObserver();
		iSettingsObserver.enable();
		LogUtilities.show(this, "Service created");
	}

	@Override
	public void onDestroy() {
		// Unregistering first stops a late change callback from showing the notification again
		// after it has been cancelled.
		iSettingsObserver.disable();
		hideNotification();
			
		super.onDestroy();
		LogUtilities.show(this, "Service destroyed");
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@SuppressWarnings("deprecation")
	private void showNotification (int state) {
		NotificationManagerCompat notifications_manager = NotificationManagerCompat.from(getBaseContext());
		NotificationCompat.Builder notification = new NotificationCompat.Builder(getBaseContext());
		// Zero turns off default sound, vibration and lights, so each state update is silent.
		notification.setDefaults(0);
		notification.setSmallIcon(R.drawable.ic_stat_mobile_data_enabled);
		notification.setContentTitle(getString(R.string.app_name));
		// FLAG_UPDATE_CURRENT reuses an existing PendingIntent with the same request code and
		// replaces its extras, so repeated calls do not pile up intents.
		PendingIntent open_main_activity_pending_intent = PendingIntent.getActivity(
				this, PENDING_INTENT_FIRST_ID, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent toggle_mobile_data_availability_pending_intent = PendingIntent.getService(
				this, PENDING_INTENT_FIRST_ID + 1, new Intent(this, WidgetService.class).setAction(WidgetService.ACTION_TOGGLE_MOBILE_CONNECTION_STATE),
				PendingIntent.FLAG_UPDATE_CURRENT);
		// The enabled and disabled states get an open button and a toggle button whose label names
		// the action it takes; an unknown state gets only the text, but tapping the body still
		// opens MainActivity.
		if (state == MobileDataToggler.STATE_ENABLED) {
		    notification.setContentText(getString(R.string.mobile_data_state_is_enabled));
		    notification.addAction(0, getString(R.string.open_app).toUpperCase(), open_main_activity_pending_intent);
		    notification.addAction(0, getString(R.string.disable).toUpperCase(), toggle_mobile_data_availability_pending_intent);
		} else if (state == MobileDataToggler.STATE_DISABLED) {
		    notification.setContentText(getString(R.string.mobile_data_state_is_disabled));
		    notification.addAction(0, getString(R.string.open_app).toUpperCase(), open_main_activity_pending_intent);
		    notification.addAction(0, getString(R.string.enable).toUpperCase(), toggle_mobile_data_availability_pending_intent);
		} else notification.setContentText(getString(R.string.mobile_data_state_is_unknown));
		notification.setContentIntent(open_main_activity_pending_intent);
		notifications_manager.notify(NOTIFICATION_ID, notification.build());
	}
	
	private void hideNotification() {
		NotificationManagerCompat notification_manager = NotificationManagerCompat.from(getBaseContext());
		notification_manager.cancel(NOTIFICATION_ID);
	}

	private void onMobileDataAvailabilityChange (int state) {
		LogUtilities.show(this, String.format("Mobile data availability state is: %d", state));
		// Enabled always shows the notification; disabled or unknown shows it only when the
		// preference is "always", and hides it otherwise.
		if ((state == MobileDataToggler.STATE_ENABLED) ||
				("always".equals(ApplicationPreferences.getString("show-statusbar-icon", ApplicationPreferences.SHOW_STATUSBAR_NOTIFICATION_DEFAULT))))
			showNotification(state);
		else hideNotification(); 
	}

	static public void setServiceState (Context context) {
        Intent intent = new Intent(context, MobileDataAvailabilityChangedService.class);
		// For example, with the activity paused and the preference at "always", the condition is
		// false and the service is started.
		if (iActivityVisible || "never".equals(ApplicationPreferences.getString("show-statusbar-icon", ApplicationPreferences.SHOW_STATUSBAR_NOTIFICATION_DEFAULT)))
			context.stopService(intent);
		else context.startService(intent);
	}
	
    static public void onActivityResume (Context context) {
        iActivityVisible = true;
        setServiceState(context);
    }
    
    static public void onActivityPause (Context context) {
    	iActivityVisible = false;
    	setServiceState(context);
    }
    
	class SettingsObserver extends ContentObserver {
		private int iState;
		
		public SettingsObserver() {
			// A null Handler means change callbacks are not posted to any particular looper.
			super(null);
		}

		@Override
		public void onChange(boolean selfChange) {
			// The observer fires for any setting under the watched URI, so the previous reading is
			// kept to filter out changes that did not touch mobile data.
			int state = iState;
			iState = WidgetService.getMobileDataState(getBaseContext());
			if (iState != state) onMobileDataAvailabilityChange(iState);
		}

		@SuppressLint("InlinedApi")
		public void enable() {
			// The assignment inside the call seeds iState, so the first onChange reacts only to a
			// real difference from this reading.
			onMobileDataAvailabilityChange(iState = WidgetService.getMobileDataState(getBaseContext()));
			// Settings.Global exists from API 17; older releases fall back to Settings.Secure. The
			// true flag also watches every descendant URI.
			getContentResolver().registerContentObserver(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ?
					Settings.Global.CONTENT_URI : Settings.Secure.CONTENT_URI, true, this);
		}
		
		public void disable(){
			getContentResolver().unregisterContentObserver(this);
		}
	}
}
