/*
 * Tests MainService by building it with start(), which keeps the controller so that stop() can
 * destroy it after each test, and then feeding it screen broadcasts, preference writes and alarms.
 * Results are read from three places: the queue of started services, where assertToggler takes one
 * toggler request per call; EnhancedAlarmsReceiver's pending alarms; and the service's
 * notifications. Tests drain the queue with clearStartedServices when the request made at creation
 * is not under test. Host.fireNextAlarm advances the main looper clock to each trigger, so waits
 * can be measured with SystemClock.
 */
package com.briravex.toggle3g;

import static com.briravex.toggle3g.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.briravex.utilities.EnhancedAlarmsReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Job 3 and the alarms of job 9: MainService's screen rules, periodic alarms and notification.
 */
@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
	/**
	 * These are alarm names checked with EnhancedAlarmsReceiver.hasPendingAlarms. Each is
	 * MainService's class name plus a suffix, so they follow a rename of the class.
	 */
	private static final String DELAYED = MainService.class.getName() + ".DISABLE_MOBILE_DATA_DELAYED";
	private static final String ENABLE = MainService.class.getName() + ".ENABLE_MOBILE_DATA";
	private static final String DISABLE = MainService.class.getName() + ".DISABLE_MOBILE_DATA";

	/**
	 * This stays null until start() runs, and stop() checks for that, so tests that never start
	 * the service destroy nothing.
	 */
	private ServiceController<MainService> iService;

	private MainService start() {
		iService = Robolectric.buildService(MainService.class).create();
		return iService.get();
	}

	@After
	public void stop() {
		if (iService != null) iService.destroy();
	}

	/**
	 * Each call takes one entry off the started-service queue, and it fails with a
	 * NullPointerException when the queue is empty. A null state means the request carries no
	 * EXTRA_STATE at all, so a request without a state can't pass as one that turns data off.
	 */
	private static void assertToggler(Boolean state) {
		Intent intent = nextStartedService();
		assertEquals(LollipopMobileDataToggler.class.getName(), intent.getComponent().getClassName());
		assertEquals(MobileDataToggler.ACTION_SET_MOBILE_DATA_STATE, intent.getAction());
		assertEquals(state, intent.hasExtra(MobileDataToggler.EXTRA_STATE) ? intent.getBooleanExtra(MobileDataToggler.EXTRA_STATE, false) : null);
	}

	/**
	 * PowerManager is set before the broadcast, so the interactive state the service reads matches
	 * the broadcast; idle() then delivers the broadcast.
	 */
	private static void screen(boolean on) {
		setScreenOn(on);
		app().sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
		idle();
	}

	@Test
	public void screenOffTurnsDataOffAtOnceAndScreenOnTurnsItOn() {
		// Creating the service already asks for data on, before any screen change.
		start();
		assertToggler(true);
		screen(false);
		assertToggler(false);
		screen(true);
		assertToggler(true);
	}

	@Test
	public void screenOffRuleOffLeavesDataOn() {
		ApplicationPreferences.putBoolean("disable-mobile-data-when-screen-off", false);
		start();
		clearStartedServices();
		screen(false);
		assertNull(nextStartedService());
	}

	/**
	 * The host's part: a device whose Wi-Fi hotspot is on.
	 */
	@Implements(WifiManager.class)
	public static class TetheringWifiManager extends ShadowWifiManager {
		@Implementation
		protected boolean isWifiApEnabled() {
			return true;
		}
	}

	@Test
	@Config(shadows = TetheringWifiManager.class)
	public void screenOffLeavesDataOnWhileTetheringUnlessSetOtherwise() {
		start();
		// This drops the request made at creation, so the null check below is only about
		// screen-off.
		clearStartedServices();
		screen(false);
		assertNull(nextStartedService());
		ApplicationPreferences.putBoolean("dont-disable-mobile-data-when-screen-off-if-tethering", false);
		// The screen goes back on so that the next screen-off is a new change; the request that
		// screen-on makes is cleared next.
		screen(true);
		clearStartedServices();
		screen(false);
		assertToggler(false);
	}

	@Test
	public void delayedDataOffThenPeriodicOnAndOffUntilScreenOn() throws Exception {
		ApplicationPreferences.putLong("time-to-disable-mobile-data-when-screen-off", 120000L);
		ApplicationPreferences.putBoolean("enable-mobile-data-each-time-when-screen-off", true);
		ApplicationPreferences.putInteger("enable-mobile-data-each-time-when-screen-off-time", 5);
		start();
		clearStartedServices();
		screen(false);
		assertNull(nextStartedService());
		assertTrue(EnhancedAlarmsReceiver.hasPendingAlarms(app(), DELAYED));
		long since = android.os.SystemClock.elapsedRealtime();
		// The delay is 120000 ms, so the first alarm fires 120 s after screen-off. The periodic
		// time 5 is in minutes, which puts the next alarm 300 s later, at 420 s in all.
		fireNextAlarm();
		assertEquals(120, elapsed(since).getSeconds());
		assertToggler(false);
		assertTrue(EnhancedAlarmsReceiver.hasPendingAlarms(app(), ENABLE));
		fireNextAlarm();
		assertEquals(420, elapsed(since).getSeconds());
		assertToggler(true);
		assertTrue(EnhancedAlarmsReceiver.hasPendingAlarms(app(), DISABLE));
		// Screen-on asks for data on and cancels the pending DISABLE alarm of the periodic cycle.
		screen(true);
		assertToggler(true);
		assertFalse(EnhancedAlarmsReceiver.hasPendingAlarms(app(), DISABLE));
	}

	@Test
	public void alarmThatNoObserverTakesBringsTheServiceBack() throws Exception {
		// This alarm's name has no observer, yet firing it still starts MainService.
		EnhancedAlarmsReceiver.schedule(app(), "orphan-alarm", null, 60000L);
		fireNextAlarm();
		assertEquals(MainService.class.getName(), nextStartedServiceName());
	}

	@Test
	public void notificationShowsStateAndFollowsSettings() throws Exception {
		// Data starts off, so the notification shows the disabled text and an upper-cased enable
		// action that sends WidgetService's toggle action.
		MainService service = start();
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals(app().getString(R.string.mobile_data_state_is_disabled), notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(0xFFFF0000, notification.color);
		assertEquals(Notification.PRIORITY_HIGH, notification.priority);
		assertEquals(Notification.VISIBILITY_PUBLIC, notification.visibility);
		assertEquals(app().getString(R.string.enable_mobile_data).toUpperCase(), notification.actions[0].title);
		assertEquals(WidgetService.ACTION_TOGGLE_MOBILE_CONNECTION_STATE, shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction());

		// The telephony state is changed first and the broadcast carrying state 1 follows, so the
		// state the service reads agrees with the one announced.
		setMobileDataEnabled(true);
		app().sendBroadcast(new Intent(MobileDataToggler.ACTION_MOBILE_DATA_STATE_CHANGED).putExtra(MobileDataToggler.EXTRA_STATE, 1));
		idle();
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		notification = shadowOf(manager).getNotification(1001);
		assertEquals(app().getString(R.string.mobile_data_state_is_enabled), notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(0xFF008000, notification.color);
		assertEquals(app().getString(R.string.disable_mobile_data).toUpperCase(), notification.actions[0].title);

		// No idle() follows these preference writes: notification 1001 is expected to change as
		// part of the write itself.
		ApplicationPreferences.putBoolean("show-notification-in-lockscreen", false);
		assertEquals(Notification.VISIBILITY_SECRET, shadowOf(manager).getNotification(1001).visibility);
		ApplicationPreferences.putString("show-statusbar-icon", "only-while-mobile-data-connections-allowed");
		assertEquals(Notification.PRIORITY_DEFAULT, shadowOf(service).getLastForegroundNotification().priority);
		setMobileDataEnabled(false);
		app().sendBroadcast(new Intent(MobileDataToggler.ACTION_MOBILE_DATA_STATE_CHANGED).putExtra(MobileDataToggler.EXTRA_STATE, 0));
		idle();
		// With the icon shown only while data is allowed, the priority falls from default to
		// minimum once data goes off.
		assertEquals(Notification.PRIORITY_MIN, shadowOf(manager).getNotification(1001).priority);
	}
}
