/*
 * Turns mobile data on or off when the screen turns on or off, using whichever toggler service
 * fits the API level, and can also turn data on briefly at intervals while the screen is off. When
 * the screen goes off, data is disabled and an enable alarm is set. That alarm enables data and
 * sets a disable alarm, which disables data and sets the enable alarm again. This cycle continues
 * until the screen comes on and both alarms are cancelled, or the periodic preference is turned
 * off. setServiceState runs the service only while the screen-on or screen-off preference is set,
 * and enabling the receiver applies the current screen state at once.
 */
package com.briravex.toggle3g;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import com.briravex.utilities.EnhancedAlarmsReceiver;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.LogUtilities;

public class ScreenStateMonitorService extends Service implements EnhancedAlarmsReceiver.EnhancedAlarmObserver  {
	/**
	 * Both action names are prefixed with the class name, so they cannot clash with alarms that
	 * other components register.
	 */
	static private final String ACTION_ENABLE_MOBILE_DATA = ScreenStateMonitorService.class.getName() + ".ENABLE_MOBILE_DATA";
	static private final String ACTION_DISABLE_MOBILE_DATA = ScreenStateMonitorService.class.getName() + ".DISABLE_MOBILE_DATA";
	/**
	 * The two actions are registered with the alarm observer and cancelled together as one set.
	 */
	static private final String[] OBSERVED_ALARMS = { ACTION_ENABLE_MOBILE_DATA, ACTION_DISABLE_MOBILE_DATA };

	private ScreenStateMonitorReceiver iReceiver = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// The receiver is enabled before the observer is added. onEnabled may already set an alarm
		// at this point, and it can only be delivered once addObserver has run.
		iReceiver = new ScreenStateMonitorReceiver(this);
		iReceiver.enable();
	    EnhancedAlarmsReceiver.addObserver(this, OBSERVED_ALARMS);
		LogUtilities.show(this, "Service created");
	}

	@Override
	public void onDestroy() {
		// Receiver, alarms and observer are all torn down, so no screen event or alarm reaches a
		// destroyed service.
		iReceiver.disable();
		cancelAlarms();
		EnhancedAlarmsReceiver.removeObserver(this);
		super.onDestroy();
		LogUtilities.show(this, "Service destroyed");
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void cancelAlarms() {
		EnhancedAlarmsReceiver.cancel(this, OBSERVED_ALARMS);
	}
	
	private void scheduleMobileDataOn() {
		if (ApplicationPreferences.getBoolean("enable-mobile-data-each-time-when-screen-off", ApplicationPreferences.ENABLE_MOBILE_DATA_EACH_TIME_WHEN_SCREEN_OFF_DEFAULT)) {
			// The preference is in minutes and is turned into milliseconds; for example, 5 gives 5
			// × 60000 = 300000.
			EnhancedAlarmsReceiver.schedule(this, ACTION_ENABLE_MOBILE_DATA, null, 
					Math.round(ApplicationPreferences.getInteger("enable-mobile-data-each-time-when-screen-off-time", ApplicationPreferences.ENABLE_MOBILE_DATA_EACH_TIME_WHEN_SCREEN_OFF_TIME_DEFAULT) * 60000D));
		}
	}
	
	private void scheduleMobileDataOff() {
		if (ApplicationPreferences.getBoolean("enable-mobile-data-each-time-when-screen-off", ApplicationPreferences.ENABLE_MOBILE_DATA_EACH_TIME_WHEN_SCREEN_OFF_DEFAULT)) {
			// The preference is in seconds here; for example, 30 gives 30 × 1000 = 30000 ms.
			EnhancedAlarmsReceiver.schedule(this, ACTION_DISABLE_MOBILE_DATA, null, 
					Math.round(ApplicationPreferences.getInteger("enable-mobile-data-each-time-when-screen-off-duration", ApplicationPreferences.ENABLE_MOBILE_DATA_EACH_TIME_WHEN_SCREEN_OFF_DURATION_DEFAULT) * 1000D));
		}
	}

	@Override
	public void onAlarm(String action, Object extras) {
		LogUtilities.show(this, String.format("Received event '%s'", action));
		// The preference is checked again when the alarm fires because it may have been turned off
		// after scheduling; in that case nothing is rescheduled and the cycle stops.
		if (ApplicationPreferences.getBoolean("enable-mobile-data-each-time-when-screen-off", ApplicationPreferences.ENABLE_MOBILE_DATA_EACH_TIME_WHEN_SCREEN_OFF_DEFAULT)) {
			Intent mobile_data_toggler_intent = null;
			// Below JELLY_BEAN no toggler is chosen, the intent stays null, and neither a data
			// change nor a follow-up alarm happens.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) mobile_data_toggler_intent = new Intent(this, LollipopMobileDataToggler.class);
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) mobile_data_toggler_intent = new Intent(this, PreLollipopMobileDataToggler.class);
				
			if (mobile_data_toggler_intent != null) {
				// The state extra is true only for the enable alarm, so the disable alarm sends
				// false.
				startService(mobile_data_toggler_intent.setAction(MobileDataToggler.ACTION_SET_MOBILE_DATA_STATE).putExtra("state", ACTION_ENABLE_MOBILE_DATA.equals(action)));
				// Each alarm sets the opposite one, which keeps the on/off cycle going.
				if (ACTION_ENABLE_MOBILE_DATA.equals(action)) scheduleMobileDataOff();
				else scheduleMobileDataOn();
			}
		} else LogUtilities.show(this, "Automatically enable of mobile data for a while when screen off is disabled");
	}

	private void onScreenOn() {
	    // Data is enabled only if the preference is set, but pending alarms are cancelled in every
	    // case so the screen-off cycle stops.
	    if (ApplicationPreferences.getBoolean("enable-mobile-data-when-screen-on", ApplicationPreferences.ENABLE_DATA_WHEN_SCREEN_ON_DEFAULT)) {
			Intent mobile_data_toggler_intent = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) mobile_data_toggler_intent = new Intent(this, LollipopMobileDataToggler.class);
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) mobile_data_toggler_intent = new Intent(this, PreLollipopMobileDataToggler.class);
			if (mobile_data_toggler_intent != null) startService(mobile_data_toggler_intent.setAction(MobileDataToggler.ACTION_SET_MOBILE_DATA_STATE).putExtra("state", true));
	    }
		cancelAlarms();
	}
	   
	private void onScreenOff() {
	    // scheduleMobileDataOn checks the separate periodic preference itself, so only the disable
	    // may happen here.
	    if (ApplicationPreferences.getBoolean("disable-mobile-data-when-screen-off", ApplicationPreferences.DISABLE_DATA_WHEN_SCREEN_OFF_DEFAULT)) {
			Intent mobile_data_toggler_intent = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) mobile_data_toggler_intent = new Intent(this, LollipopMobileDataToggler.class);
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) mobile_data_toggler_intent = new Intent(this, PreLollipopMobileDataToggler.class);

			if (mobile_data_toggler_intent != null) {
				startService(mobile_data_toggler_intent.setAction(MobileDataToggler.ACTION_SET_MOBILE_DATA_STATE).putExtra("state", false));
				scheduleMobileDataOn();
			}
	    }
	}
	
	static public void setServiceState(Context context) {
	    Intent intent = new Intent(context, ScreenStateMonitorService.class);
	    // If both preferences are false the service is stopped; if either is true it is started.
	    boolean needs_to_be_run = false;
	    if (ApplicationPreferences.getBoolean("enable-mobile-data-when-screen-on", ApplicationPreferences.ENABLE_DATA_WHEN_SCREEN_ON_DEFAULT))
	    	needs_to_be_run = true;
	    if (ApplicationPreferences.getBoolean("disable-mobile-data-when-screen-off", ApplicationPreferences.DISABLE_DATA_WHEN_SCREEN_OFF_DEFAULT))
	    	needs_to_be_run = true;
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
	    	// Any other action is only logged.
	    	if (Intent.ACTION_SCREEN_OFF.equals(action)) onScreenOff();
	    	else if (Intent.ACTION_SCREEN_ON.equals(action)) onScreenOn();
	    }
	    
	    @Override
	    protected void onEnabled() {
	        // isInteractive is used from API 20, with isScreenOn on older releases, so the current
	        // screen state takes the same on/off path as a broadcast.
	        PowerManager powerManager = (PowerManager) ScreenStateMonitorService.this.getSystemService(Context.POWER_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
	        	if (powerManager.isInteractive()) onScreenOn();
	        	else onScreenOff();
	        } else if (powerManager.isScreenOn()) onScreenOn();
	        else onScreenOff();
	    }
	    
	    public void enable() {
	    	// Listens only for the screen off and screen on broadcasts that onReceive handles.
	    	enable(new String[] { Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON });
	    }
	}
}
