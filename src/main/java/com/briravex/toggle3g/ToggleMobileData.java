/*
 * Asks WidgetService to flip the mobile data state and finishes at once, without setting any
 * layout.
 */
package com.briravex.toggle3g;

import android.app.Activity;
import android.os.Bundle;

public class ToggleMobileData extends Activity {
	
	@Override
	public void onCreate(Bundle saved_instance_state) {
		super.onCreate(saved_instance_state);
		WidgetService.toggleMobileDataState(this);
		finish();
	}
}
