/*
 * After this app's package is replaced, asks MainService.setServiceState to decide again whether
 * the main service should run.
 */
package com.briravex.toggle3g;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briravex.utilities.LogUtilities;

public class PackageReplacedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		LogUtilities.show(this, String.format("Received event %s", action));
		if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
			MainService.setServiceState(context);
		}
	}
}
