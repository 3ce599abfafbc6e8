/*
 * Creates and acquires a wake lock in one call and releases it later, logging any exception
 * instead of throwing it.
 */
package com.briravex.utilities;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockUtilities {
	public static PowerManager.WakeLock acquire(Context context, int type, String name) {
		// A null result signals that creation or acquisition failed; release accepts null, so
		// callers can pass the result straight back.
		PowerManager.WakeLock wakelock = null;
		try {
			PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakelock = manager.newWakeLock(type, name);
			wakelock.acquire();
		} catch (Exception e) {
			LogUtilities.show(WakeLockUtilities.class, e);
			wakelock = null;
		}
		return wakelock;
	}
	
	public static void release(PowerManager.WakeLock wakelock) {
		if (wakelock != null) {
			try {
                wakelock.release();
			} catch (Exception e) {
				LogUtilities.show(WakeLockUtilities.class, e);
			}
		}
	}
}
