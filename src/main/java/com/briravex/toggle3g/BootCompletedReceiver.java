package com.briravex.toggle3g;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briravex.utilities.LogUtilities;

/**
 * After a restart, records it for SystemAppInstaller and starts or stops MainService to match the
 * preferences.
 */
public class BootCompletedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		LogUtilities.show(this, String.format("Received event %s", action));
		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			SystemAppInstaller.onBootCompleted(context);
			MainService.setServiceState(context);
		}
	}
}
