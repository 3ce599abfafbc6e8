/*
 * Tests the helper classes in com.briravex.utilities one rule at a time against Robolectric
 * shadows. The rules cover alarm observers and scheduling, broadcast receiver registration,
 * handler ownership, spinner adapter order and label length, service notifications, permission
 * result checks, running-service lookup, bitmap files, and the screen, wake lock and alert
 * helpers. Several helpers keep static registries, so tests remove what they add.
 */
package com.briravex.utilities;

import static com.briravex.toggle3g.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.SparseArray;
import android.widget.TextView;

import com.briravex.toggle3g.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Job 18: the utilities' own rules.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
	/**
	 * A minimal service used both for Robolectric.buildService and as the ComponentName of a
	 * running service; nothing binds to it.
	 */
	public static class PlainService extends Service {
		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
	}

	@Test
	public void alarmObserversMergeActionsAndStayUntilTheLastIsRemoved() throws Exception {
		final List<String> received = new ArrayList<String>();
		EnhancedAlarmsReceiver.EnhancedAlarmObserver observer = new EnhancedAlarmsReceiver.EnhancedAlarmObserver() {
			@Override
			public void onAlarm(String action, Object object) {
				received.add(action + "=" + object);
			}
		};
		// One observer is added for "first" through the array form and for "second" through the
		// single-action form. Removing "first" must leave it registered for "second".
		EnhancedAlarmsReceiver.addObserver(observer, new String[] { "first" });
		EnhancedAlarmsReceiver.addObserver(observer, "second");
		EnhancedAlarmsReceiver.removeObserver(observer, "first");
		long since = android.os.SystemClock.elapsedRealtime();
		// The alarm is due one second in the past.
		EnhancedAlarmsReceiver.scheduleAtTime(app(), "second", "payload", System.currentTimeMillis() - 1000);
		EnhancedAlarmsReceiver.schedule(app(), "cancelled", null, 60000);
		EnhancedAlarmsReceiver.cancel(app(), "cancelled");
		assertFalse(EnhancedAlarmsReceiver.hasPendingAlarms(app(), "cancelled"));
		fireNextAlarm();
		// Only the alarm for "second" fires and delivers its payload, and the assertion pins the
		// elapsed realtime at exactly 10 seconds.
		assertEquals(10, elapsed(since).getSeconds());
		assertEquals(Arrays.asList("second=payload"), received);
		assertFalse(EnhancedAlarmsReceiver.hasPendingAlarms(app(), "second"));
		// Removing without an action detaches the observer from every action, so the static
		// registry does not carry it into other tests.
		EnhancedAlarmsReceiver.removeObserver(observer);
	}

	@Test
	public void broadcastReceiverTakesEachFilterOnceUntilDisabled() {
		final List<String> received = new ArrayList<String>();
		EnhancedBroadcastReceiver receiver = new EnhancedBroadcastReceiver(app()) {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent.getAction());
			}
		};
		// The array mixes an action string, an IntentFilter and an Integer, and enabling must not
		// fail on it. Enabling "first" again must not register it twice, so "first" is received
		// once.
		receiver.enable(new Object[] { "first", new IntentFilter("second"), 3 });
		receiver.enable(new Object[] { "first" });
		app().sendBroadcast(new Intent("first"));
		app().sendBroadcast(new Intent("second"));
		idle();
		receiver.disable();
		assertFalse(receiver.isEnabled());
		// After disable, this broadcast is not received, and the list stays at the two actions
		// sent earlier.
		app().sendBroadcast(new Intent("first"));
		idle();
		assertEquals(Arrays.asList("first", "second"), received);
	}

	@Test
	public void handlerDropsMessagesWithoutOwnerAndKeepsItAgainstAStaleOne() {
		final List<Integer> handled = new ArrayList<Integer>();
		EnhancedHandler handler = new EnhancedHandler() {
			@Override
			protected void onHandleMessage(Message message) {
				handled.add(message.what);
			}
		};
		// With no owner set, message 1 is dropped.
		handler.sendEmptyMessage(1);
		idle();
		handler.setOwner("owner");
		// Unsetting a different owner leaves "owner" in place, so message 2 is still handled.
		handler.unsetOwner("stale");
		handler.sendEmptyMessage(2);
		idle();
		handler.unsetOwner("owner");
		assertTrue(handler.isOrphan());
		assertEquals(Arrays.asList(2), handled);
	}

	@Test
	public void spinnerAdapterOrdersByIdAndShortensLabels() {
		SparseArray<String> items = new SparseArray<String>();
		items.put(5, "an item whose label is much too long for a spinner and its list");
		items.put(2, "two");
		EnhancedSpinnerAdapter adapter = new EnhancedSpinnerAdapter(app(), items);
		// The items are sorted by id, not by insertion order: id 2 is at position 0 and id 5 at
		// position 1.
		assertEquals(2, adapter.getItemId(0));
		assertEquals(1, adapter.getItemIndex(5));
		// A label that is not present gives -1.
		assertEquals(-1, adapter.getItemIndex("missing"));
		// Id 9 is larger than both existing ids, so it goes to index 2.
		assertEquals(2, adapter.addItem(9, "nine"));
		// The same long label is cut to 25 characters in the spinner view and to 40 in the
		// drop-down, and the drop-down keeps the label's beginning.
		assertEquals(25, ((TextView) adapter.getView(1, null, null).findViewById(android.R.id.text1)).getText().length());
		String drop_down = ((TextView) adapter.getDropDownView(1, null, null).findViewById(android.R.id.text1)).getText().toString();
		assertEquals(40, drop_down.length());
		assertTrue(drop_down.startsWith("an item whose"));
	}

	@Test
	public void serviceNotificationPostsHidesAndMovesToForeground() {
		PlainService service = Robolectric.buildService(PlainService.class).create().get();
		// The one-element array lets the test change what build() returns after the notification
		// object exists.
		final Notification[] next = { new NotificationCompat.Builder(service).setSmallIcon(R.drawable.ic_stat_mobile_data_enabled).build() };
		ServiceNotification notification = new ServiceNotification(service, 7, false) {
			@Override
			protected Notification build() {
				return next[0];
			}
		};
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		notification.show();
		assertNotNull(shadowOf(manager).getNotification(7));
		notification.setForeground(true);
		assertEquals(7, shadowOf(service).getLastForegroundNotificationId());
		// Leaving the foreground stops the foreground state but keeps notification 7 posted.
		notification.setForeground(false);
		assertTrue(shadowOf(service).isForegroundStopped());
		assertNotNull(shadowOf(manager).getNotification(7));
		next[0] = null;
		// When build() returns null, update hides the notification and cancels id 7.
		notification.update();
		assertFalse(notification.isVisible());
		assertNull(shadowOf(manager).getNotification(7));
	}

	@Test
	public void permissionsFailOnlyForDeniedMandatoryOnes() {
		String[] permissions = { Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS };
		// Results line up with permissions by index: READ_PHONE_STATE is granted and GET_ACCOUNTS
		// is denied.
		int[] results = { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED };
		// Only mandatory permissions decide the result: with READ_PHONE_STATE mandatory the check
		// passes, and with GET_ACCOUNTS mandatory it fails. The two-argument form also fails here,
		// because GET_ACCOUNTS is denied.
		assertTrue(PermissionUtilities.permissionsGranted(permissions, new String[] { Manifest.permission.READ_PHONE_STATE }, results));
		assertFalse(PermissionUtilities.permissionsGranted(permissions, new String[] { Manifest.permission.GET_ACCOUNTS }, results));
		assertFalse(PermissionUtilities.permissionsGranted(permissions, results));
		// A cancelled request delivers empty arrays.
		assertFalse(PermissionUtilities.permissionsGranted(new String[0], new String[] { Manifest.permission.GET_ACCOUNTS }, new int[0]));
		assertFalse(PermissionUtilities.permissionsGranted(new String[0], new int[0]));
		// A permission missing from the result arrays counts as not granted.
		assertFalse(PermissionUtilities.permissionGranted(Manifest.permission.CAMERA, permissions, results));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// An already granted permission is not requested again, so the call returns false. The
		// batch call asks only for GET_ACCOUNTS, the permission still missing.
		assertFalse(PermissionUtilities.requestPermission(activity, Manifest.permission.READ_PHONE_STATE, 1));
		assertTrue(PermissionUtilities.requestPermissions(activity, permissions, 1));
		assertEquals(Arrays.asList(Manifest.permission.GET_ACCOUNTS), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
	}

	@Test
	public void serviceRunningMatchesTheFullClassName() {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app(), PlainService.class);
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(info));
		// The lookup compares the full class name, so the simple name "PlainService" does not
		// match.
		assertTrue(ProcessUtilities.serviceRunning(PlainService.class.getName(), app()));
		assertFalse(ProcessUtilities.serviceRunning("PlainService", app()));
	}

	@Test
	public void bitmapsAreStoredReadAndRemoved() {
		String filename = new File(app().getFilesDir(), "image").getPath();
		// A 3 by 2 bitmap is written to a file and read back through a file Uri, which keeps its
		// width of 3. An http Uri yields null.
		assertTrue(BitmapUtilities.setBitmap(app(), Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888), filename));
		assertEquals(3, BitmapUtilities.getBitmap(app(), Uri.fromFile(new File(filename))).getWidth());
		assertNull(BitmapUtilities.getBitmap(app(), Uri.parse("http://example.invalid/image")));
		BitmapUtilities.removeBitmap(filename);
		assertFalse(new File(filename).exists());
	}

	@Test
	public void screenWakeLockAndAlertHelpers() {
		setScreenOn(false);
		assertFalse(ScreenUtilities.isScreenOn(app()));
		PowerManager.WakeLock wakelock = WakeLockUtilities.acquire(app(), PowerManager.PARTIAL_WAKE_LOCK, "test");
		assertTrue(wakelock.isHeld());
		WakeLockUtilities.release(wakelock);
		assertFalse(wakelock.isHeld());
		final boolean[] clicked = { false };
		DialogUtilities.alert(Robolectric.buildActivity(Activity.class).setup().get(), R.string.error, R.string.cant_perform_requested_operation, R.string.accept_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				clicked[0] = true;
			}
		});
		// The accept button sits in the neutral slot. idle runs the click handling before the flag
		// is checked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(clicked[0]);
	}
}
