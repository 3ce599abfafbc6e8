/*
 * Activity without a layout of its own that applies the launching intent's "state" extra to mobile
 * data, falling back to MobileDataManager.TOGGLE when absent, then finishes straight away.
 */
package com.briravex.toggle3g;

import android.app.Activity;
import android.os.Bundle;

import com.briravex.utilities.Debug;

public class SetMobileData extends Activity {
	private static final String LOG_SUBTITLE = "SetMobileData";
	
	@Override
	public void onCreate(Bundle saved_instance_state) {
		super.onCreate(saved_instance_state);
		setMobileDataAvailability(getIntent().getIntExtra("state", MobileDataManager.TOGGLE));
	}
	
	public void setMobileDataAvailability (int state) {
        Debug.d(LOG_SUBTITLE,"Trying to set status to: "+state);
		MobileDataManager.setMobileDataAvailability(this, state);
		finish();
	}
}
