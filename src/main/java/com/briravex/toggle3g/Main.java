package com.briravex.toggle3g;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.widget.Toast;

import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.LogUtilities;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import stubs.billing.StoreBilling;
import stubs.licensing.LicenseChecker;

/**
 * The application: toasts from any thread, the pro version (bought through the store or
 * registered with a key), the system app installer and the older widget's notifications.
 */
public class Main extends Application {
	private static final String PRO_VERSION_PRODUCT = "pro-version";
	private static final int PURCHASE_REQUEST_CODE = 10001;
	private static final int STATUS_NOTIFICATION_ID = 2001;

	private static Main iInstance = null;

	private Handler iHandler;
	private SystemAppInstaller iSystemAppInstaller = null;

	@Override
	public void onCreate() {
		super.onCreate();
		iInstance = this;
		iHandler = new Handler(getMainLooper());
		ApplicationPreferences.initialize(this);
		LogUtilities.show(this, "Application created");
	}

	public static Main getInstance() {
		return iInstance;
	}

	/**
	 * Safe from worker threads: the toast is shown on the main thread.
	 */
	public void showToast(final String text, final int duration) {
		iHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(Main.this, text, duration).show();
			}
		});
	}

	public boolean hasPayedFor() {
		return StoreBilling.isPurchased(this, PRO_VERSION_PRODUCT) || isRegistrationKeyValid();
	}

	public boolean canUseProFeatures() {
		return hasPayedFor();
	}

	public void buyProVersion(Activity activity) {
		try {
			activity.startActivityForResult(StoreBilling.getBuyIntent(activity, PRO_VERSION_PRODUCT), PURCHASE_REQUEST_CODE);
		} catch (Exception e) {
			LogUtilities.show(this, e);
			showToast(getString(R.string.cant_perform_requested_operation), Toast.LENGTH_LONG);
		}
	}

	/**
	 * Returns true only for the result of the purchase request; the store keeps the purchase
	 * itself, so hasPayedFor() reads it from there.
	 */
	public boolean onActivityResult(int request_code, int result_code, Intent data) {
		if (request_code != PURCHASE_REQUEST_CODE) return false;
		LogUtilities.show(this, String.format("Purchase ended with result %d: pro version %s", result_code, hasPayedFor() ? "bought" : "not bought"));
		return true;
	}

	public boolean isRegistrationKeyValid() {
		return LicenseChecker.isKeyValid(this, ApplicationPreferences.getString("pro-account", null), ApplicationPreferences.getString("pro-key", null));
	}

	public String[] getRegistrationAvailableAccounts() {
		Account[] accounts = AccountManager.get(this).getAccounts();
		String[] names = new String[accounts.length];
		for (int i = 0; i < accounts.length; i++) names[i] = accounts[i].name;
		return names;
	}

	public synchronized SystemAppInstaller getSystemAppPermissionsManager() {
		if (iSystemAppInstaller == null) iSystemAppInstaller = new SystemAppInstaller();
		return iSystemAppInstaller;
	}

	/**
	 * "changelog", "html" gives "changelog-es.html" while the language is Spanish and that asset
	 * exists, else "changelog.html".
	 */
	public String getLocalizedAsset(String name, String extension) {
		String localized_asset = String.format("%s-%s.%s", name, Locale.getDefault().getLanguage(), extension);
		try {
			if (Arrays.asList(getAssets().list("")).contains(localized_asset)) return localized_asset;
		} catch (IOException e) { LogUtilities.show(this, e); }
		return String.format("%s.%s", name, extension);
	}

	/**
	 * An alarm that no observer took, as after the process was killed: the service that scheduled
	 * it is brought back if the settings still need it.
	 */
	public static void onNotNotifiedAlarm(Context context, String action, long when) {
		LogUtilities.show(Main.class, String.format("Alarm '%s' received at %s had no observer", action, DateTimeUtilities.getTimeString(when)));
		MainService.setServiceState(context);
	}

	/**
	 * The older widget's notice of the mobile connection coming up or going down.
	 */
	public static void notifyStatusChanged(Context context, boolean connected) {
		SharedPreferences preferences = PreferenceKeys.getPreferences(context);
		if (preferences.getBoolean(PreferenceKeys.STATUSBAR_NOTIFICATION_ON_CONNECT_STATE_CHANGED, PreferenceKeys.STATUSBAR_NOTIFICATION_ON_CONNECT_STATE_CHANGED_DEFAULT))
			showStatusNotification(context, connected ? R.string.mobile_data_connections_activated : R.string.mobile_data_connections_deactivated);
	}

	/**
	 * The older widget's notice of mobile data being allowed or not, in the status bar and with a
	 * sound, each as its setting says.
	 */
	public static void notifyAvailabilityChanged(Context context, boolean available) {
		SharedPreferences preferences = PreferenceKeys.getPreferences(context);
		if (preferences.getBoolean(PreferenceKeys.STATUSBAR_NOTIFICATION, PreferenceKeys.STATUSBAR_NOTIFICATION_DEFAULT))
			showStatusNotification(context, available ? R.string.mobile_data_state_is_enabled : R.string.mobile_data_state_is_disabled);
		if (available ? preferences.getBoolean(PreferenceKeys.SOUND_NOTIFICATION_ON_ENABLE, PreferenceKeys.SOUND_NOTIFICATION_ON_ENABLE_DEFAULT) :
				preferences.getBoolean(PreferenceKeys.SOUND_NOTIFICATION_ON_DISABLE, PreferenceKeys.SOUND_NOTIFICATION_ON_DISABLE_DEFAULT)) {
			Ringtone ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			if (ringtone != null) ringtone.play();
		}
	}

	private static void showStatusNotification(Context context, int text) {
		NotificationCompat.Builder notification = new NotificationCompat.Builder(context);
		notification.setSmallIcon(R.drawable.ic_stat_mobile_data_enabled);
		notification.setContentTitle(context.getString(R.string.app_name));
		notification.setContentText(context.getString(text));
		notification.setAutoCancel(true);
		notification.setContentIntent(PendingIntent.getActivity(context, STATUS_NOTIFICATION_ID, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
		NotificationManagerCompat.from(context).notify(STATUS_NOTIFICATION_ID, notification.build());
	}
}
