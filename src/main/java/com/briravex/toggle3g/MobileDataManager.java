/*
 * Reads and switches mobile data, either by calling the connectivity service's data-enabled
 * methods through reflection or, in legacy mode before Ice Cream Sandwich, by renaming access
 * point entries so they no longer match. Callers read state through getMobileDataAvailability,
 * which can return a cached state. They request changes through setMobileDataAvailability, which
 * hands the work to one background thread at a time. That thread applies the change, records the
 * new state in the shared cache, and polls briefly until the reported state agrees. It then
 * broadcasts APN_AVAILABILITY_STATE_CHANGED with the resulting state as a boolean extra.
 */
package com.briravex.toggle3g;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.briravex.utilities.Debug;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class MobileDataManager {
    /**
     * Request codes for the int overload of setMobileDataAvailability. CONNECTED and DISCONNECTED
     * also serve as cached state values, while UNKNOWN shares the value 0 with TOGGLE but is used
     * only for the cache.
     */
    public static final int TOGGLE = 0;
    public static final int CONNECTED = 1;
    public static final int DISCONNECTED = -1;

    /**
     * Polling after a change checks at most 10 times, sleeping 80 ms before each check, so it
     * waits about 800 ms at most.
     */
    private static final int MAX_LOOP_FOR_STATUS_RETRIES = 10;
    private static final int LOOP_FOR_STATUS_SLEEP_TIME = 80;
    private static final int UNKNOWN = 0;
    private static final String LOG_SUBTITLE = "MobileDataManager";
    
    /**
     * Cached state, UNKNOWN until the first read and CONNECTED or DISCONNECTED afterwards. It is
     * written both by reads and by the worker thread after a successful change.
     */
    private static int iState = UNKNOWN;
    /**
     * The running worker, or null when none is running. While it is non-null, new change requests
     * are ignored.
     */
    private static SetMobileDataStateThread iSetMobileDataStateThread = null;

    public static final String APN_AVAILABILITY_STATE_CHANGED = "com.briravex.toggle3g.APN_AVAILABILITY_STATE_CHANGED";
    public static final String APN_AVAILABILITY_STATE = "state";
    
    /**
     * From Ice Cream Sandwich on, the reflection path is always used. Before that, the legacy
     * access point renaming path is taken only when the user has enabled legacy mode.
     */
    private static boolean useApiInterface(Context context) {
    	return isIceCreamSandwitch() || ! PreferenceKeys.getPreferences(context).getBoolean(PreferenceKeys.USE_LEGACY_MODE, PreferenceKeys.USE_LEGACY_MODE_DEFAULT);
    }
    
    public static boolean isIceCreamSandwitch() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH; }
    public static boolean isPreGingerbread() { return Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO; }
    
    /**
     * Sleeps before every check so the system has time to apply the change. It stops early when
     * the reported availability matches the requested one, and on any exception such as an
     * interrupt. With the get-state workaround on, the cached state was already set to the target,
     * so the first check matches after a single 80 ms sleep.
     */
    private static void loopForStatus(Context context, boolean mobile_data_availability) {
		Debug.d(LOG_SUBTITLE, "Looping for status: " + mobile_data_availability);
		int retries = 0;
		while (retries < MAX_LOOP_FOR_STATUS_RETRIES) {
			try {
				Thread.sleep(LOOP_FOR_STATUS_SLEEP_TIME);
				if (getMobileDataAvailability(context) == mobile_data_availability) break;
				retries++;
			} catch (Exception e) { Debug.e(LOG_SUBTITLE, e); break; }
		}
		Debug.d(LOG_SUBTITLE, "Looping for status ended");
    }

    /**
     * Reads and sets mobile data through the ConnectivityManager's getMobileDataEnabled and
     * setMobileDataEnabled methods, looked up by name through reflection.
     */
    private static class ApiMobileDataManager {
    	private static final String LOG_SUBTITLE = "ApiMobileDataManager";

        static boolean getMobileDataAvailability(Context context) {
        	boolean availability = false;
            try {
                ConnectivityManager connectivity_manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                Method method = connectivity_manager.getClass().getMethod("getMobileDataEnabled");
                method.setAccessible(true);
                // Any failure, including a missing method or a null result, is logged and reported
                // as unavailable (false).
                availability = (Boolean) method.invoke(connectivity_manager);
    			Debug.d(LOG_SUBTITLE, "Get mobile data availability returns " + availability);
            } catch (Exception e) { Debug.e(LOG_SUBTITLE, e); }
    		return availability;
        }

        private static boolean setMobileDataAvailability(Context context, boolean enabled) {
        	boolean result_code = false;
			try {
    			Debug.d(LOG_SUBTITLE, "Trying to set data availability to " + enabled);
                ConnectivityManager connectivity_manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                Method method = connectivity_manager.getClass().getMethod("setMobileDataEnabled", boolean.class);
                method.invoke(connectivity_manager, enabled);
                Debug.d(LOG_SUBTITLE, "Set data availability operation ended");
                // True only means the call returned without throwing. The actual state is checked
                // later by loopForStatus.
                result_code = true;
            } catch (Exception e) { Debug.e(LOG_SUBTITLE, e); }
    		return result_code;
        }
    }
    
    /**
     * Switches data off by appending SUFFIX to the apn and type columns of each entry in the
     * telephony carriers table, and switches it on by stripping the suffix again. It only reads
     * the system mobile data setting and never writes it.
     */
    private static class LegacyMobileDataManager {
    	private static final String LOG_SUBTITLE = "LegacyMobileDataManager";

		private static class StringUtilities {
        	/**
        	 * A null name becomes the bare suffix, so a null type is stored as "disabled".
        	 * Stripping the suffix later yields an empty string, which enableAccessPoints turns
        	 * back into null.
        	 */
        	static String addSuffix(String current_name, String suffix) { return (current_name == null ? suffix : current_name + suffix); }
        	static String removeSuffix(String current_name, String suffix) { return (current_name.endsWith(suffix) ? current_name.substring(0, current_name.length() - suffix.length()) : current_name); }
        }
        
        private static class AccessPointData {
            final String Id, Name, AccessPoint, Type;
            
            public AccessPointData(String id, String name, String access_point, String type) {
            	Id = id;
            	Name = name;
                AccessPoint = access_point;
                Type = type;
			}
        }
        
        private static final Uri CONTENT_URI = Uri.parse("content://telephony/carriers");
        
        private static final String APN = "apn";
        private static final String ID = "_id";
        private static final String NAME = "name";
        private static final String TYPE = "type";
        private static final String MOBILE_DATA_PREFERENCE = "mobile_data";
        private static final String SUFFIX = "disabled";
        private static final String MMS_TYPE = "mms";

        /**
         * When MMS access points are excluded, this drops any entry whose type contains "mms".
         * Disabling only appends a suffix, so a type of "mmsdisabled" is dropped too, and MMS
         * entries are left alone in both directions. When MMS entries are included, the input list
         * is returned unchanged.
         */
        private static List<AccessPointData> removeMmsAccessPointsIsNeeded(Context context, List<AccessPointData> access_points) {
            List<AccessPointData> new_access_points = new ArrayList<AccessPointData>();
            if (! PreferenceKeys.getPreferences(context).getBoolean(PreferenceKeys.INCLUDE_MMS_APNS, PreferenceKeys.INCLUDE_MMS_APNS_DEFAULT)) {
	            for (AccessPointData access_point : access_points) {
	            	if ((access_point.Type != null) && (access_point.Type.contains(MMS_TYPE))) continue;
	            	new_access_points.add(access_point);
	            }
	            return new_access_points;
            }
        	return access_points;
        }

        /**
         * Returns an empty list when the query gives no cursor or fails, while rows read before a
         * mid-iteration error are kept. Columns are read by position, in the order of the
         * projection.
         */
        private static List<AccessPointData> getAccessPoints(Context context, String selection, String[] selection_args) {
            List<AccessPointData> access_points = new ArrayList<AccessPointData>();
    		Debug.d(LOG_SUBTITLE, "Executing query: " + selection);
        	try {
        		Cursor cursor = context.getContentResolver().query(CONTENT_URI, new String[]{ ID, NAME, APN, TYPE }, selection, selection_args, null);
        		if (cursor != null) {
			    	try {
			    		if (cursor.moveToFirst()) {
			    			do { access_points.add(new AccessPointData(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3))); }
			    			while (cursor.moveToNext());
			    		}
			    	} catch (Exception e) { Debug.e(LOG_SUBTITLE, e); }
	        		cursor.close();
        		}
        	} catch (Exception e) { Debug.e(LOG_SUBTITLE, e); }
            return access_points;
        }

        private static List<AccessPointData> getEnabledAccessPoints(Context context) {
        	// %% is a literal percent, so the pattern is "%disabled", which matches any value
        	// ending in the suffix.
        	String disabled_string = String.format("%%%s", SUFFIX);
        	// An entry counts as enabled when its apn lacks the suffix and its type is either null
        	// or lacks the suffix.
        	List<AccessPointData> list = getAccessPoints(
            		context, String.format("%s NOT LIKE ? AND (%s IS NULL OR %s NOT LIKE ?)", APN, TYPE, TYPE),
            		new String[]{ disabled_string, disabled_string });
    		list = removeMmsAccessPointsIsNeeded(context, list);
			Debug.d(LOG_SUBTITLE, list.size() + " enabled access points");
			return list;
        }

        private static List<AccessPointData> getDisabledAccessPoints(Context context) {
        	String disabled_string = String.format("%%%s", SUFFIX);
        	// Both columns must end in the suffix. disableAccessPoints always ensures this, even
        	// for a null type.
        	List<AccessPointData> list = getAccessPoints(
            		context, String.format("%s LIKE ? AND %s LIKE ?", APN, TYPE),
            		new String[]{ disabled_string, disabled_string });
    		list = removeMmsAccessPointsIsNeeded(context, list);
			Debug.d(LOG_SUBTITLE, list.size() + " disabled access points");
			return list;
    	}
        
        /**
         * Reads the system mobile_data secure setting. A missing value counts as off.
         */
        private static boolean isMobileDataEnabled(Context context) { return (Settings.Secure.getInt(context.getContentResolver(), MOBILE_DATA_PREFERENCE, 0) == 1); }
        
        /**
         * Disabling does nothing here. Enabling while the system setting is off only shows a toast
         * asking the user to turn it on, since this path never writes that setting.
         */
        private static void setMobileDataEnabled(Context context, boolean enabled) {
            if (enabled && (! isMobileDataEnabled(context))) {
        		Debug.d(LOG_SUBTITLE, "Showing mobile data needs to be manually enabled toast");
        		// The worker thread has no running Looper, so the toast is shown from the main one.
        		Main.getInstance().showToast(context.getString(R.string.mobile_data_disabled), Toast.LENGTH_LONG);
            }
        }
        
        public static boolean getMobileDataAvailability(Context context) {
        	// Data counts as available only when no access point is still renamed and the system
        	// setting is on.
        	boolean availability = ((getDisabledAccessPoints(context).size() == 0) && isMobileDataEnabled(context));
			Debug.d(LOG_SUBTITLE, "Get mobile data availability returns " + availability);
        	return availability;
        }

        /**
         * Restores each listed entry by stripping the suffix from apn and type, then updates its
         * row by _id. Returns false if any step throws, and rows updated before the failure stay
         * changed.
         */
        private static boolean enableAccessPoints(Context context, List<AccessPointData> disabled_access_points) {
        	boolean result_code = false;
        	try {
                ContentValues values = new ContentValues();
    			Debug.d(LOG_SUBTITLE, "Trying to enable mobile data");
    			setMobileDataEnabled(context, true);
    			Debug.d(LOG_SUBTITLE, "Trying to enable access points");
				for (AccessPointData access_point : disabled_access_points) {
					values.clear();
	    			Debug.d(LOG_SUBTITLE, "Trying to enable APN: " + access_point.Name);
	                values.put(APN, StringUtilities.removeSuffix(access_point.AccessPoint, SUFFIX));
	                String type = StringUtilities.removeSuffix(access_point.Type, SUFFIX);
	                // An empty type comes from the bare suffix that addSuffix stores for a null
	                // type, so null is written back. For example, "disabled" becomes "" and is
	                // stored as null.
	                if (type.length() == 0) values.putNull(TYPE);
	                else values.put(TYPE, type);
	                context.getContentResolver().update(CONTENT_URI, values, String.format("%s=?", ID), new String[]{ access_point.Id });
				}
    			Debug.d(LOG_SUBTITLE, (disabled_access_points.isEmpty()) ? "No disabled access points" : "No more disabled access points");
    			result_code = true;
        	} catch (Exception e) { Debug.e(LOG_SUBTITLE, e); }
        	return result_code;
        }
        
        /**
         * Renames each listed entry by its _id. For example, apn "internet" becomes
         * "internetdisabled" and a null type becomes "disabled". Returns false if any step throws,
         * and earlier rows stay renamed.
         */
        private static boolean disableAccessPoints(Context context, List<AccessPointData> enabled_access_points) {
        	boolean result_code = false;
        	try {
                ContentValues values = new ContentValues();
    			Debug.d(LOG_SUBTITLE, "Trying to disable mobile data");
    			setMobileDataEnabled(context, false);
    			Debug.d(LOG_SUBTITLE, "Trying to disable access points");
				for (AccessPointData access_point : enabled_access_points) {
					values.clear();
	    			Debug.d(LOG_SUBTITLE, "Trying to disable APN: " + access_point.Name);
	                values.put(APN, StringUtilities.addSuffix(access_point.AccessPoint, SUFFIX));
	                values.put(TYPE, StringUtilities.addSuffix(access_point.Type, SUFFIX));
	                context.getContentResolver().update(CONTENT_URI, values, String.format("%s=?", ID), new String[]{ access_point.Id });
				}
    			Debug.d(LOG_SUBTITLE, (enabled_access_points.isEmpty()) ? "No enabled access points" : "No more enabled access points");
    			result_code = true;
        	} catch (Exception e) { Debug.e(LOG_SUBTITLE, e); }
        	return result_code;
        }

        public static boolean setMobileDataAvailability(Context context, boolean enabled) {
    		// Only entries in the opposite state are touched, so repeating a request finds an
    		// empty list and changes nothing.
    		return (enabled ? enableAccessPoints(context, getDisabledAccessPoints(context)) : disableAccessPoints(context, getEnabledAccessPoints(context)));
        }
    }
    
    
    /**
     * With the workaround preference on, a known cached state is returned without asking the
     * system. Otherwise, or while the cache is still UNKNOWN, the system is queried and the cache
     * is refreshed.
     */
    public static boolean getMobileDataAvailability(Context context) {
    	int state = UNKNOWN;
    	if (PreferenceKeys.getPreferences(context).getBoolean(PreferenceKeys.APPLY_GET_STATE_WORKAROUND,
    			PreferenceKeys.APPLY_GET_STATE_WORKAROUND_DEFAULT)) state = iState;
    	if (state == UNKNOWN) iState = state = ((useApiInterface(context) ? ApiMobileDataManager.getMobileDataAvailability(context) :
    		LegacyMobileDataManager.getMobileDataAvailability(context)) ? CONNECTED : DISCONNECTED);
    	return (state == CONNECTED);
    }
	
    /**
     * Starts a worker only when none is running. A request that arrives while one is in progress
     * is dropped, not queued.
     */
    public static void setMobileDataAvailability(Context context, boolean enabled) {
    	if (iSetMobileDataStateThread == null) {
    		iSetMobileDataStateThread = new SetMobileDataStateThread(context, enabled);
    		iSetMobileDataStateThread.start();
    	}
    }
    
    public static void setMobileDataAvailability(Context context, int automatism) {
        boolean mobile_data_enabled = getMobileDataAvailability(context);
        // TOGGLE always flips the current state, CONNECTED enables data only when it is off, and
        // DISCONNECTED disables it only when it is on. For example, CONNECTED with data already on
        // makes the first test true, so no worker is started.
        if (! ((automatism == CONNECTED) && mobile_data_enabled) && ! ((automatism == DISCONNECTED) && !mobile_data_enabled)) {
        	setMobileDataAvailability(context, (mobile_data_enabled ? false : true));
        }
    }
    
    /**
     * Worker that applies one change off the caller's thread and then publishes the outcome.
     */
    private static class SetMobileDataStateThread extends Thread {
    	private Context iContext;
    	boolean iConnect;
    	
    	SetMobileDataStateThread(Context context, boolean connect) {
    		// Keeps the application context so the thread does not hold on to the caller's context
    		// while it runs.
    		iContext = context.getApplicationContext();
    		iConnect = connect;
    		// Registers itself as the running worker. The caller also sets the same field.
    		iSetMobileDataStateThread = this;
    	}
    	
    	@Override
    	protected void finalize() throws Throwable { onDestroy(); }
    	/**
    	 * Clears the shared reference only when it still points to this thread, so a newer
    	 * worker's registration is not erased.
    	 */
    	private void onDestroy() { if (iSetMobileDataStateThread == this) iSetMobileDataStateThread = null; }
    	
    	public void run() {
    		boolean success = (useApiInterface(iContext) ? ApiMobileDataManager.setMobileDataAvailability(iContext, iConnect) :
    			LegacyMobileDataManager.setMobileDataAvailability(iContext, iConnect));
    		// On failure, no state is cached and no broadcast is sent, but the worker still
    		// unregisters below.
    		if (success) {
    			// Caches the requested state before polling, so reads made with the workaround on
    			// see it immediately.
    			iState = (iConnect ? CONNECTED : DISCONNECTED);
    			loopForStatus(iContext, iConnect);
    			Intent state_changed_intent = new Intent(); 
    			state_changed_intent.setAction(APN_AVAILABILITY_STATE_CHANGED);
    			// The extra holds the state as read after polling. Without the workaround, it can
    			// differ from the request if polling ran out of retries.
    			state_changed_intent.putExtra(APN_AVAILABILITY_STATE, getMobileDataAvailability(iContext));
    			iContext.sendBroadcast(state_changed_intent);
    		}
    		// Unregisters so that the next request can start a new worker.
    		onDestroy();
    	}
    }
}
