package com.briravex.toggle3g;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

/**
 * Reads and writes the data state by reflection on TelephonyManager, whose setter only a system app
 * may call. MainService uses it from API 21 on. A reflection failure is thrown to the base class,
 * which broadcasts STATE_UNKNOWN.
 */
public class LollipopMobileDataToggler extends MobileDataToggler {
	public LollipopMobileDataToggler() {
		super(LollipopMobileDataToggler.class.getName());
	}

	@Override
	protected void setMobileDataState(boolean enabled) throws Exception {
		TelephonyManager telephony_manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		Method method = telephony_manager.getClass().getMethod("setDataEnabled", Boolean.TYPE);
		method.setAccessible(true);
		method.invoke(telephony_manager, enabled);
	}

	@Override
	protected boolean isMobileDataEnabled() throws Exception {
		return isMobileDataEnabled(this);
	}

	public static boolean isMobileDataEnabled(Context context) throws Exception {
		TelephonyManager telephony_manager = (TelephonyManager) context.getSystemService(TELEPHONY_SERVICE);
		Method method = telephony_manager.getClass().getMethod("getDataEnabled");
		method.setAccessible(true);
		return (Boolean) method.invoke(telephony_manager);
	}
}
