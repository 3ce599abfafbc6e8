/*
 * Base service that runs mobile-data switch requests on its IntentService worker thread and
 * reports the result, while subclasses supply the platform calls that read and set the state. An
 * ACTION_SET_MOBILE_DATA_STATE request sets the given state, or flips the current one when no
 * state extra is present. On success it broadcasts ACTION_MOBILE_DATA_STATE_CHANGED with
 * STATE_ENABLED or STATE_DISABLED and shows a toast; any exception instead gives a failure toast
 * and a STATE_UNKNOWN broadcast.
 */
package com.briravex.toggle3g;

import android.app.IntentService;
import android.content.Intent;
import android.widget.Toast;

import com.briravex.utilities.LogUtilities;

public abstract class MobileDataToggler extends IntentService {
	public static final int STATE_DISABLED		= 0;
	public static final int STATE_ENABLED		= 1;
	public static final int STATE_UNKNOWN		= -1;

	public static final String ACTION_SET_MOBILE_DATA_STATE			= MobileDataToggler.class.getName() + ".SET_MOBILE_DATA_STATE";
    public static final String EXTRA_STATE							= "state";
	public static final String ACTION_MOBILE_DATA_STATE_CHANGED		= MobileDataToggler.class.getName() + ".MOBILE_DATA_STATE_CHANGED";

	public MobileDataToggler(String name) {
		super(name);
	}

	protected abstract void setMobileDataState(boolean enabled) throws Exception;
	protected abstract boolean isMobileDataEnabled() throws Exception;

	private void setMobileDataState(Intent intent) {
		try {
			final long start_time = System.currentTimeMillis();
			LogUtilities.show(this, "Starting set mobile data state process");
			// The literal "state" equals EXTRA_STATE. Without the extra the request toggles: data
			// currently on gives enabled = false and a STATE_DISABLED broadcast.
			boolean enabled = intent.hasExtra("state") ? intent.getBooleanExtra("state", false) : ! isMobileDataEnabled();
			LogUtilities.show(this, String.format("Trying to %s mobile data", enabled ? "enable" : "disable"));
			setMobileDataState(enabled);
			sendBroadcast(new Intent(ACTION_MOBILE_DATA_STATE_CHANGED).putExtra(EXTRA_STATE, enabled ? STATE_ENABLED : STATE_DISABLED));
			Main.getInstance().showToast(getString(enabled ? R.string.mobile_data_connections_activated : R.string.mobile_data_connections_deactivated), Toast.LENGTH_LONG);
			LogUtilities.show(this, String.format("Set mobile data state process has ended in %d ms", System.currentTimeMillis() - start_time));
		} catch (Exception e) {
			LogUtilities.show(this, e);
			Main.getInstance().showToast(getString(R.string.cant_perform_requested_operation), Toast.LENGTH_LONG);
			// Listeners get a broadcast even on failure, so a displayed state can fall back to
			// unknown.
			sendBroadcast(new Intent(ACTION_MOBILE_DATA_STATE_CHANGED).putExtra(EXTRA_STATE, STATE_UNKNOWN));
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		LogUtilities.show(this, String.format("Received request identified by '%s'", action));
		// Any other action is logged and ignored.
		if (ACTION_SET_MOBILE_DATA_STATE.equals(action)) {
			setMobileDataState(intent);
		}
	}
}
