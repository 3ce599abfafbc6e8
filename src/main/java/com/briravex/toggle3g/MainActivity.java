package com.briravex.toggle3g;

import android.os.Bundle;

/**
 * The launcher: the settings screen, which first checks that the app runs as a system app and
 * starts or stops the service as the settings say.
 */
public class MainActivity extends PreferencesActivity {
	@Override
	public void onCreate(Bundle saved_instance_state) {
		super.onCreate(saved_instance_state);
		Main.getInstance().getSystemAppPermissionsManager().install(this);
		MainService.setServiceState(this);
	}
}
