package com.briravex.toggle3g;

import android.app.Activity;

import com.briravex.utilities.Debug;

public class SetMobileData extends Activity {
	private static final String LOG_SUBTITLE = "SetMobileData";
	
	/**
	 * Forwards the int state unchanged, then closes this activity.
	 */
	public void setMobileDataAvailability (int state) {
        Debug.d(LOG_SUBTITLE,"Trying to set status to: "+state);
		MobileDataManager.setMobileDataAvailability(this, state);
		finish();
	}
}
