/*
 * Queries ActivityManager so callers can test by name whether an app's process is in the
 * foreground or a service is running. Exceptions are printed and reported as an empty list or
 * false.
 */
package com.briravex.utilities;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ProcessUtilities {

    public static ArrayList<String> getForegroundApplications(Context context) {
        ArrayList<String> _return = new ArrayList<String>();
        try {
            ActivityManager activity_manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<RunningAppProcessInfo> processes_info = activity_manager.getRunningAppProcesses();
            // Keeps only processes at IMPORTANCE_FOREGROUND and collects process names. These
            // equal package names only for apps that run under their default process name.
            for (RunningAppProcessInfo info : processes_info)
                if (info.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) _return.add(info.processName);
        } catch (Exception e) { e.printStackTrace(); }
        return _return;
    }
	
	public static boolean applicationRunning(String app_package_name, Context context) {
		ArrayList<String> running_apps = getForegroundApplications(context);
		// The match is exact and case-sensitive, so an app that is running but not in the
		// foreground gives false.
		return (running_apps.contains(app_package_name));
	}
	
	public static boolean serviceRunning(String service_name, Context context) {
		try {
			ActivityManager activity_manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// Integer.MAX_VALUE requests every running service. The match is on the fully
			// qualified class name, not the package.
			for (RunningServiceInfo info: activity_manager.getRunningServices(Integer.MAX_VALUE)) {
				if (info.service.getClassName().equals(service_name)) return true;
			}
		} catch (Exception e) { e.printStackTrace(); }
		return false;
	}
}
