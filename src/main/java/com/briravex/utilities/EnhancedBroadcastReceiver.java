package com.briravex.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public abstract class EnhancedBroadcastReceiver extends BroadcastReceiver {
	protected final Context iContext;
	private boolean iEnabled;
	
	public EnhancedBroadcastReceiver(Context context) {
		iContext = context;
		iEnabled = false;
	}

	public boolean isEnabled() { return iEnabled; }

	protected void onEnabled() {}
	
	/**
	 * Registers this receiver once per filter. Strings become single-action filters, and other
	 * types are skipped. Calling again while enabled does nothing, and with no filter registered it
	 * stays disabled.
	 */
	public void enable(Object[] extra_filters) {
		if (! iEnabled) {
			for (Object filter : extra_filters) {
				if (filter instanceof String) filter = new IntentFilter((String) filter);
				if (filter instanceof IntentFilter) {
					iContext.registerReceiver(this, (IntentFilter) filter);
					iEnabled = true;
				}
			}
			if (iEnabled) onEnabled();
		}
	}

	protected void onDisabled() {}
	
	public void disable() {
		if (iEnabled) {
			// One unregister call removes every filter registered by enable().
			iContext.unregisterReceiver(this);
			iEnabled = false;
			onDisabled();
		}
	}
}
