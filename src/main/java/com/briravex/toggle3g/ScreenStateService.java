/*
 * Turns mobile data off when the screen goes off and back on when it comes on, as two boolean
 * preferences allow. The static screenIsOff(Context) is the entry point. It either broadcasts an
 * internal action to a running instance or starts the service with that action. Both routes reach
 * the inner receiver, which calls the instance screenIsOff(). That may disable data, then switches
 * the receiver to listen for ACTION_SCREEN_ON. On screen on, screenIsOn() may re-enable data and
 * always stops the service. A preference change that clears both options also stops it.
 */
package com.briravex.toggle3g;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.briravex.utilities.Debug;
import com.briravex.utilities.ProcessUtilities;

public class ScreenStateService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
	public static final String SCREEN_STATE_CHANGED_ACTION = ScreenStateService.class.getName() + ".SCREEN_STATE_CHANGED";
	public static final int SCREEN_OFF = 0;
	public static final int SCREEN_ON = 1;
	public static final String SCREEN_STATE = "state";
	
	private static final String LOG_SUBTITLE = "ScreenStateService";
	
    /**
     * Prefixed with the class name so the action string belongs to this service alone; it is sent
     * as a broadcast or as the start intent's action.
     */
    private static final String INTERNAL_ACTION_SCREEN_OFF = ScreenStateService.class.getName() + ".INTERNAL_SCREEN_OFF";

    /**
     * Registered for one filter at a time: the internal screen-off action first, then
     * ACTION_SCREEN_ON after waitForScreenOn() swaps it.
     */
    private ServiceBroadcastReceiver iBroadcastReceiver;
    
	@Override
	public void onCreate() {
		super.onCreate();
    	iBroadcastReceiver = new ServiceBroadcastReceiver();
    	// Registering here lets the broadcast sent by screenIsOff(Context) reach a service that is
    	// already running.
    	iBroadcastReceiver.registerIntentFilter(new IntentFilter(INTERNAL_ACTION_SCREEN_OFF));
    	PreferenceKeys.getPreferences(this).registerOnSharedPreferenceChangeListener(this);
		Debug.d(LOG_SUBTITLE, "Class created");
	}

    @Override
	public void onDestroy() { 
		// Removes whichever filter is current; this is a no-op if nothing is registered.
		iBroadcastReceiver.unregisterIntentFilters();
    	PreferenceKeys.getPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		Debug.d(LOG_SUBTITLE, "Class destroyed");
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
        // A start from screenIsOff(Context) carries the internal action, so handing the intent to
        // the receiver reuses its dispatch. A null intent is skipped.
        if (intent != null) iBroadcastReceiver.onReceive(this, intent);
        return super.onStartCommand(intent, flags, startId);
	}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		SharedPreferences preferences = PreferenceKeys.getPreferences(this);
    	// The service stops only when both options are off; any other change leaves it running,
    	// whichever key changed.
    	if (preferences.getBoolean("disable_data_when_screen_off", PreferenceKeys.DISABLE_DATA_WHEN_SCREEN_OFF_DEFAULT) == false &&
    			preferences.getBoolean("enable_data_when_screen_on", PreferenceKeys.ENABLE_DATA_WHEN_SCREEN_ON_DEFAULT) == false) {
    		Debug.d(LOG_SUBTITLE, "User has no specified actions for screen activity");
    		stopSelf();
    	}
	}

    /**
     * Stops the service even when the enable option is off, so each run covers a single
     * off-then-on cycle.
     */
    private synchronized void screenIsOn() {
    	if (PreferenceKeys.getPreferences(this).getBoolean("enable_data_when_screen_on", PreferenceKeys.ENABLE_DATA_WHEN_SCREEN_ON_DEFAULT))
    		MobileDataManager.setMobileDataAvailability(this, true);
    	stopSelf();
    }
    
    /**
     * Unregistering first avoids a double registration. Afterwards only screen-on events reach the
     * receiver, so further internal screen-off broadcasts go unheard during this run.
     */
    private void waitForScreenOn() {
		iBroadcastReceiver.unregisterIntentFilters();
    	iBroadcastReceiver.registerIntentFilter(new IntentFilter(Intent.ACTION_SCREEN_ON));
    }
    
    private synchronized void screenIsOff() {
    	if (PreferenceKeys.getPreferences(this).getBoolean("disable_data_when_screen_off", PreferenceKeys.DISABLE_DATA_WHEN_SCREEN_OFF_DEFAULT))
    		MobileDataManager.setMobileDataAvailability(this, false);
    	waitForScreenOn();
    }
    
    /**
     * Checks the disable option before anything else, so nothing starts when it is off. The
     * service is only reached through the receiver, by broadcast or by onStartCommand.
     */
    public static void screenIsOff(Context context) {
        Debug.d(LOG_SUBTITLE, "Handling screen off event");
    	if (PreferenceKeys.getPreferences(context).getBoolean("disable_data_when_screen_off", PreferenceKeys.DISABLE_DATA_WHEN_SCREEN_OFF_DEFAULT)) {
    		boolean is_running = ProcessUtilities.serviceRunning(ScreenStateService.class.getName(), context);
    		// startService needs an explicit component, while the broadcast only needs the action
    		// that the running receiver filters on.
    		Intent intent = (is_running ? new Intent() : new Intent(context, ScreenStateService.class));
    		intent.setAction(INTERNAL_ACTION_SCREEN_OFF);
    		if (is_running) context.sendBroadcast(intent);
    		else context.startService(intent);
    	} else Debug.d(LOG_SUBTITLE, "User has no specified actions for screen activity");
    }

    /**
     * The iRegistered flag prevents unregisterReceiver from being called on a receiver that is not
     * registered, which Android rejects with an exception.
     */
    private class ServiceBroadcastReceiver extends BroadcastReceiver {
        private boolean iRegistered = false;

        ServiceBroadcastReceiver() {
        }

        @Override
		protected void finalize() throws Throwable {
        	unregisterIntentFilters();
		}
        
        /**
         * Called both by the system for registered broadcasts and directly from onStartCommand;
         * actions other than the two handled ones are only logged.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        	if (intent != null) {
        		String action = intent.getAction();
        		if (action != null) {
                    Debug.d(LOG_SUBTITLE, "received event: " + action);
        			if (action.equals(INTERNAL_ACTION_SCREEN_OFF)) ScreenStateService.this.screenIsOff();
        			else if (action.equals(Intent.ACTION_SCREEN_ON)) ScreenStateService.this.screenIsOn();
	                else Debug.d(LOG_SUBTITLE, "Received unknown event: " + action);
        		}
        	}
        }

        /**
         * The flag only records that some registration exists, so callers unregister before
         * registering a new filter.
         */
        public void registerIntentFilter(IntentFilter filter) {
        	ScreenStateService.this.registerReceiver(this, filter);
        	iRegistered = true;
        }
        
        /**
         * unregisterReceiver drops every filter this receiver was registered with, not just the
         * last one.
         */
        public void unregisterIntentFilters() {
        	if (iRegistered == true) ScreenStateService.this.unregisterReceiver(this);
        	iRegistered = false;
        }
    }
}
