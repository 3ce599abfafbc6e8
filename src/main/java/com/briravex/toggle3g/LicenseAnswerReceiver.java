/*
 * Keeps a features_unlocked preference in line with an answer from a separate unlocker package.
 * tryUnlockFeatures writes false at once when that package is absent, reuses a true answer younger
 * than one hour, or else broadcasts a test request to the package; the reply arrives later in
 * onReceive, which stores it with its time. Every path that writes the preference also broadcasts
 * UNLOCK_STATE_CHANGED_ACTION so listeners can reread it. The answer and its time are static, so
 * they last only as long as the process.
 */
package com.briravex.toggle3g;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.briravex.utilities.Debug;

public class LicenseAnswerReceiver extends BroadcastReceiver {
	private static final String LOG_SUBTITLE = "UnlockFeaturesReceiver";
	
	private static final String UNLOCK_PACKAGE = "com.briravex.unlocker";
	
	private static final String UNLOCK_FEATURES_TEST_ACTION = UNLOCK_PACKAGE + ".TEST";
	private static final String UNLOCK_FEATURES_TEST_ACTION_CALLER = "caller";
	private static final String UNLOCK_FEATURES_TEST_ACTION_RECEIVER = "receiver";
	private static final String UNLOCK_FEATURES_TEST_ACTION_ANSWER = "answer";
	
	public static final String UNLOCK_STATE_CHANGED_ACTION = LicenseAnswerReceiver.class.getName() + ".UNLOCK_STATE_CHANGED";
	
	private static final String DONATE_APPLICATION_URL = "https://play.google.com/store/apps/details?id=com.briravex.unlocker";
	private static final String OTHER_APPLICATIONS_URL = "https://play.google.com/store/apps/developer?id=Example+Developer";
	
	private static boolean iUnlocked = false;
	private static long iLastMarketTest = 0L;
	/**
	 * 60 * 60 * 1000 ms is one hour; a cached true answer is reused only within this window after
	 * the last reply.
	 */
	private static long iMinDelayBetweenMarketTests = 60L * 60 * 1000;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// A reply without the answer extra counts as locked.
		iUnlocked = intent.getBooleanExtra(UNLOCK_FEATURES_TEST_ACTION_ANSWER, false);
		iLastMarketTest = System.currentTimeMillis();
		Debug.d(LOG_SUBTITLE, "Received license service answer: " + iUnlocked);
		unlockFeatures(context);
	}
	
	private static boolean donateAppInstalled(Context context) {
		boolean result = false;
		// getPackageInfo throws when the package is not installed, which leaves result false.
		try { result = (context.getPackageManager().getPackageInfo(UNLOCK_PACKAGE, 0) != null); } catch (Exception exception) { Debug.e(LOG_SUBTITLE, exception); }
		return result;
	}
	
	private static void unlockFeatures(Context context) {
		SharedPreferences.Editor editor = PreferenceKeys.getPreferences(context).edit();
		editor.putBoolean("features_unlocked", iUnlocked);
		editor.commit();
		context.sendBroadcast(new Intent(UNLOCK_STATE_CHANGED_ACTION));
	}
	
	public static void tryUnlockFeatures(Context context) {
		if (!donateAppInstalled(context)) {
			iUnlocked = false;
			unlockFeatures(context);
		} else if (iUnlocked && ((iLastMarketTest + iMinDelayBetweenMarketTests) > System.currentTimeMillis())) {
			unlockFeatures(context);
		} else {
			Intent intent = new Intent();
			// The request names the caller package and this receiver so the unlocker can address
			// its reply; nothing local changes until onReceive runs.
			intent.setClassName(UNLOCK_PACKAGE, UNLOCK_PACKAGE + ".Receiver");
			intent.setAction(UNLOCK_FEATURES_TEST_ACTION);
			intent.putExtra(UNLOCK_FEATURES_TEST_ACTION_CALLER, context.getPackageName());
			intent.putExtra(UNLOCK_FEATURES_TEST_ACTION_RECEIVER, "LicenseAnswerReceiver");
			context.sendBroadcast(intent);
		}
	}
	
	private static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.getApplicationContext().startActivity(intent);
	}
	
	public static void openDonateApplicationSite(Context context) {
		openUrl(context, DONATE_APPLICATION_URL);
		// The check runs straight after launching the store page; until the unlocker is installed
		// it writes false.
		tryUnlockFeatures(context);
	}
	
	public static void openOtherApplicationsSite(Context context) {
		openUrl(context, OTHER_APPLICATIONS_URL);
	}
}
