/*
 * Reads and switches mobile data by calling ConnectivityManager's non-public getMobileDataEnabled
 * and setMobileDataEnabled methods through reflection.
 */
package com.briravex.toggle3g;

import android.content.Context;
import android.net.ConnectivityManager;

import java.lang.reflect.Method;

public class PreLollipopMobileDataToggler extends MobileDataToggler {
	/**
	 * Matches the Jelly Bean (API 16) lower bound that MainService checks before choosing this
	 * class.
	 */
	public static final int SDK_MIN = 16;

	public PreLollipopMobileDataToggler(String name) {
		super(name);
	}

	public PreLollipopMobileDataToggler() {
		// The system instantiates services through a no-argument constructor.
		this(PreLollipopMobileDataToggler.class.getName());
	}

	@Override
	protected void setMobileDataState(boolean enabled) throws Exception {
		ConnectivityManager connectivity_manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		Method method = connectivity_manager.getClass().getMethod("setMobileDataEnabled", Boolean.TYPE);
		method.setAccessible(true);
		// Reflection failures such as NoSuchMethodException propagate to the base class, which
		// reports STATE_UNKNOWN.
		method.invoke(connectivity_manager, enabled);
	}

	@Override
	protected boolean isMobileDataEnabled() throws Exception {
		return isMobileDataEnabled(this);
	}

	/**
	 * Static, so it can query the state with any Context and without a running service.
	 */
	public static boolean isMobileDataEnabled(Context context) throws Exception {
		ConnectivityManager connectivity_manager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
		Method method = connectivity_manager.getClass().getMethod("getMobileDataEnabled");
		method.setAccessible(true);
		return (Boolean) method.invoke(connectivity_manager);
	}
}
