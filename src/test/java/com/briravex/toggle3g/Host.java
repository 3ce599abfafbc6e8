package com.briravex.toggle3g;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part in the tests: what Android does for the app and Robolectric leaves to the caller
 * (running the services the code starts, firing alarms, a user's taps).
 */
public class Host {
	public static Main app() {
		return (Main) RuntimeEnvironment.getApplication();
	}

	public static void idle() {
		ShadowLooper.idleMainLooper();
	}

	public static Intent nextStartedService() {
		return shadowOf(app()).getNextStartedService();
	}

	public static String nextStartedServiceName() {
		Intent intent = nextStartedService();
		return (intent == null ? null : intent.getComponent().getClassName());
	}

	public static void clearStartedServices() {
		while (nextStartedService() != null);
	}

	/**
	 * Runs every IntentService the code has started, as Android would on its worker thread, and
	 * returns their intents. Other services are left started.
	 */
	public static List<Intent> runStartedServices() throws Exception {
		List<Intent> intents = new ArrayList<Intent>();
		Intent intent;
		while ((intent = nextStartedService()) != null) {
			Class<?> service_class = Class.forName(intent.getComponent().getClassName());
			if (! IntentService.class.isAssignableFrom(service_class)) continue;
			IntentService service = (IntentService) Robolectric.buildService(service_class.asSubclass(IntentService.class), intent).create().get();
			Method method = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
			method.setAccessible(true);
			method.invoke(service, intent);
			intents.add(intent);
		}
		idle();
		return intents;
	}

	public static void setMobileDataEnabled(boolean enabled) throws Exception {
		TelephonyManager telephony_manager = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		TelephonyManager.class.getMethod("setDataEnabled", Boolean.TYPE).invoke(telephony_manager, enabled);
	}

	public static boolean isMobileDataEnabled() throws Exception {
		return LollipopMobileDataToggler.isMobileDataEnabled(app());
	}

	/**
	 * The unlocker app of the older versions, installed on the device.
	 */
	public static void installUnlocker() {
		android.content.pm.PackageInfo unlocker = new android.content.pm.PackageInfo();
		unlocker.packageName = "com.briravex.unlocker";
		shadowOf(app().getPackageManager()).installPackage(unlocker);
	}

	public static void setScreenOn(boolean on) {
		shadowOf((android.os.PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
	}

	/**
	 * The broadcast Android sends when Wi-Fi connects or disconnects.
	 */
	public static void sendWifiState(boolean connected) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				android.net.ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
		idle();
	}

	/**
	 * Lets the time of the next alarm come and delivers it as AlarmManager would.
	 */
	public static void fireNextAlarm() throws Exception {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		ShadowLooper.idleMainLooper(Math.max(0, alarm.getTriggerAtMs() - android.os.SystemClock.elapsedRealtime()), java.util.concurrent.TimeUnit.MILLISECONDS);
		alarm.operation.send();
		idle();
	}

	/**
	 * A user's tap on a preference of the screen.
	 */
	public static void click(PreferenceScreen screen, String key) throws Exception {
		Method method = Preference.class.getDeclaredMethod("performClick", PreferenceScreen.class);
		method.setAccessible(true);
		method.invoke(screen.findPreference(key), screen);
		idle();
	}

	@SuppressWarnings("unchecked")
	public static <T extends Dialog> T latestDialog() {
		return (T) ShadowDialog.getLatestDialog();
	}

	public static void press(android.app.AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	public static String texts(Dialog dialog) {
		StringBuilder texts = new StringBuilder();
		Start.appendTexts(dialog.getWindow().getDecorView(), texts);
		return texts.toString();
	}

	public static Duration elapsed(long since) {
		return Duration.ofMillis(android.os.SystemClock.elapsedRealtime() - since);
	}
}
