/*
 * Reaches each older part through its own entry: a widget created in ShadowAppWidgetManager and
 * set up in WidgetPreferences, connectivity broadcasts, activities built with extras, and services
 * started by static setServiceState calls or built directly. Checks are made on stored widget
 * preferences, drawn widget views, notifications looked up by id, and the services started or
 * stopped. The configuration helpers open WidgetPreferences for one widget id and pick an icon
 * style through the list dialog that its preference opens.
 */
package com.briravex.toggle3g;

import static com.briravex.toggle3g.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;

import com.briravex.objects.IconListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSubscriptionManager;

/**
 * Jobs 10 and 12 to 16: the older versions' parts, each on its own route.
 */
@RunWith(RobolectricTestRunner.class)
public class OldVersionsTest {
	/**
	 * Widgets are created, and their views read, through this shadow.
	 */
	private static ShadowAppWidgetManager widgets() {
		return shadowOf(AppWidgetManager.getInstance(app()));
	}

	/**
	 * Passes the widget id as EXTRA_APPWIDGET_ID and runs the whole activity lifecycle.
	 */
	private static WidgetPreferences configure(int widget_id) {
		return Robolectric.buildActivity(WidgetPreferences.class, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget_id)).setup().get();
	}

	/**
	 * Host.click needs the screen that holds the key, so the preference's parent is used. The row
	 * index is passed to performItemClick as both position and id.
	 */
	private static void pickStyle(WidgetPreferences activity, int index) throws Exception {
		click((PreferenceScreen) activity.findPreference("icons_style").getParent(), "icons_style");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getListView().performItemClick(null, index, index);
		idle();
	}

	private static Preference findPreference(WidgetPreferences activity, String key) {
		return activity.getPreferenceScreen().findPreference(key);
	}

	@Test
	public void oldWidgetIsConfiguredSavedDrawnAndDeleted() throws Exception {
		// A widget id from ShadowAppWidgetManager gives WidgetPreferences a widget it can save and
		// draw.
		int widget_id = widgets().createWidget(Widget.class, R.layout.widget);
		WidgetPreferences activity = configure(widget_id);
		assertTrue(activity.findViewById(R.id.button_save).isEnabled());
		// Style 2 is refused while features are locked: a message dialog appears and the stored
		// value stays preview_simcard.
		pickStyle(activity, 2);
		assertEquals(app().getString(R.string.feature_not_available_until_donate), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		assertEquals("preview_simcard", ((IconListPreference) findPreference(activity, "icons_style")).getValue());
		pickStyle(activity, 1);
		assertEquals(app().getString(R.string.icons_style_plug), findPreference(activity, "icons_style").getSummary());
		// Flipping hide_label is what later hides the label view.
		click(activity.getPreferenceScreen(), "hide_label");
		// Saving returns RESULT_OK, stores the style under the widget id, and draws the plug icon
		// in its off state because data is off.
		activity.findViewById(R.id.button_save).performClick();
		idle();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("preview_plug", PreferenceKeys.getWidgetPreference(app(), widget_id, "icons_style", null));
		View view = widgets().getViewFor(widget_id);
		assertEquals(R.drawable.widget_plug_off, shadowOf(((ImageView) view.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, view.findViewById(R.id.label).getVisibility());
		// The deleted broadcast is sent to the Widget component explicitly, and afterwards the
		// widget's stored style is gone.
		app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(new ComponentName(app(), Widget.class)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget_id));
		idle();
		assertNull(PreferenceKeys.getWidgetPreference(app(), widget_id, "icons_style", null));
	}

	@Test
	public void unlockedCustomStyleTakesCroppedImagesForBothStates() throws Exception {
		installUnlocker();
		ResolveInfo crop = new ResolveInfo();
		crop.activityInfo = new ActivityInfo();
		crop.activityInfo.packageName = "crop.app";
		crop.activityInfo.name = "crop.app.Crop";
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent("com.android.camera.action.CROP").setType("image/*"), crop);
		int widget_id = widgets().createWidget(Widget.class, R.layout.widget);
		WidgetPreferences activity = configure(widget_id);
		app().sendBroadcast(new Intent(app(), LicenseAnswerReceiver.class).putExtra("answer", true));
		idle();
		pickStyle(activity, 2);
		// The custom style keeps save disabled until both images exist.
		assertFalse(activity.findViewById(R.id.button_save).isEnabled());
		// One 4 × 4 bitmap is written to a cache file and used for every image result below.
		Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		java.io.File file = new java.io.File(app().getCacheDir(), "image.png");
		com.briravex.utilities.BitmapUtilities.setBitmap(app(), image, file.getPath());
		// The enabled image comes from the camera, whose photo is cropped; the disabled one from the gallery.
		click(activity.getPreferenceScreen(), "enabled_image");
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		// The camera request carries an output Uri, and after result 101 the crop request must
		// work on that same Uri.
		android.net.Uri photo = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra("output");
		activity.onActivityResult(101, Activity.RESULT_OK, null);
		assertEquals(photo, shadowOf(activity).getNextStartedActivityForResult().intent.getData());
		// A crop result under 102 with a bitmap in data sets the enabled image. Save stays
		// disabled because the disabled image is still missing.
		activity.onActivityResult(102, Activity.RESULT_OK, new Intent().putExtra("data", image));
		assertFalse(activity.findViewById(R.id.button_save).isEnabled());
		click(activity.getPreferenceScreen(), "disabled_image");
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		// Row 1 picks from the gallery under request 103, and its file Uri then leads to another
		// crop under 102.
		assertEquals(103, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		activity.onActivityResult(103, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file)));
		assertEquals(102, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		activity.onActivityResult(102, Activity.RESULT_OK, new Intent().putExtra("data", image));
		assertTrue(activity.findViewById(R.id.button_save).isEnabled());
		activity.findViewById(R.id.button_save).performClick();
		idle();
		// After saving, the enabled image file exists at the widget's path and the widget shows a
		// drawable.
		assertTrue(new java.io.File(PreferenceKeys.getWidgetImagePathname(app(), true, widget_id)).exists());
		assertNotNull(((ImageView) widgets().getViewFor(widget_id).findViewById(R.id.icon)).getDrawable());
	}

	@Test
	public void oldWidgetStatusAndAvailabilityNotificationsFollowTheirSettings() {
		// The same connected and available broadcasts are sent under three settings. Both
		// notifications use id 2001, so each read sees the latest one.
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		Intent connected = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, mobile);
		Intent available = new Intent(MobileDataManager.APN_AVAILABILITY_STATE_CHANGED).putExtra(MobileDataManager.APN_AVAILABILITY_STATE, true);
		app().sendBroadcast(connected);
		app().sendBroadcast(available);
		idle();
		// With both settings off, neither broadcast posts anything.
		assertEquals(0, shadowOf(manager).size());
		// commit() writes at once, so the next broadcast already sees the setting.
		PreferenceKeys.getPreferences(app()).edit().putBoolean(PreferenceKeys.STATUSBAR_NOTIFICATION_ON_CONNECT_STATE_CHANGED, true).commit();
		app().sendBroadcast(connected);
		idle();
		assertEquals(app().getString(R.string.mobile_data_connections_activated), shadowOf(manager).getNotification(2001).extras.getString(Notification.EXTRA_TEXT));
		PreferenceKeys.getPreferences(app()).edit().putBoolean(PreferenceKeys.STATUSBAR_NOTIFICATION, true).commit();
		app().sendBroadcast(available);
		idle();
		assertEquals(app().getString(R.string.mobile_data_state_is_enabled), shadowOf(manager).getNotification(2001).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void oldManagerReadsTheStateAndSetMobileDataHandsItTheRequest() throws Exception {
		// The host's part: a SIM as the default data subscription, which ConnectivityManager asks.
		TelephonyManager telephony_manager = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		// Subscription 1 is the default for data and maps to the same TelephonyManager whose data
		// state setMobileDataEnabled changes.
		ShadowSubscriptionManager.setDefaultDataSubscriptionId(1);
		shadowOf(telephony_manager).setTelephonyManagerForSubscriptionId(1, telephony_manager);
		setMobileDataEnabled(true);
		assertTrue(MobileDataManager.getMobileDataAvailability(app()));
		// SDK 35's ConnectivityManager has no setMobileDataEnabled: the change itself ends there.
		SetMobileData activity = Robolectric.buildActivity(SetMobileData.class, new Intent().putExtra("state", MobileDataManager.DISCONNECTED)).setup().get();
		// The activity finishes even though the change itself can't be made.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void oldScreenRuleStartsItsServiceAtScreenOffWhichEndsAtScreenOn() throws Exception {
		// After Project.initialize, a screen-off broadcast starts ScreenStateService.
		Project.initialize(app());
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		Intent intent = nextStartedService();
		assertEquals(ScreenStateService.class.getName(), intent.getComponent().getClassName());
		// The service is built from the started intent and given a start command with flags 0 and
		// start id 1. It must keep running until screen-on.
		ServiceController<ScreenStateService> service = Robolectric.buildService(ScreenStateService.class, intent).create().startCommand(0, 1);
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle();
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void middleScreenServiceTurnsDataOffAndOnWithPeriodicAlarms() throws Exception {
		ApplicationPreferences.putBoolean("enable-mobile-data-each-time-when-screen-off", true);
		// setServiceState starts the monitor service because the periodic rule is on.
		ScreenStateMonitorService.setServiceState(app());
		assertEquals(ScreenStateMonitorService.class.getName(), nextStartedServiceName());
		ServiceController<ScreenStateMonitorService> service = Robolectric.buildService(ScreenStateMonitorService.class).create();
		// Each check passes the opposite default to getBooleanExtra, so a request without a state
		// fails. Creation asks for data on, screen-off asks for off, and the periodic alarm asks
		// for on again.
		assertTrue(nextStartedService().getBooleanExtra("state", false));
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertFalse(nextStartedService().getBooleanExtra("state", true));
		fireNextAlarm();
		assertTrue(nextStartedService().getBooleanExtra("state", false));
		// The service is destroyed here because the class has no @After.
		service.destroy();
	}

	@Test
	public void middleNotificationServiceShowsStateUnlessTheActivityIsVisible() throws Exception {
		MobileDataAvailabilityChangedService.setServiceState(app());
		assertEquals(MobileDataAvailabilityChangedService.class.getName(), nextStartedServiceName());
		// Resuming the activity stops the service.
		MobileDataAvailabilityChangedService.onActivityResume(app());
		assertEquals(MobileDataAvailabilityChangedService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		MobileDataAvailabilityChangedService.onActivityPause(app());
		ApplicationPreferences.putString("show-statusbar-icon", "only-while-mobile-data-connections-allowed");
		// With the icon shown only while data is allowed, and data off, creation posts no
		// notification 101.
		ServiceController<MobileDataAvailabilityChangedService> service = Robolectric.buildService(MobileDataAvailabilityChangedService.class).create();
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(manager).getNotification(101));
		setMobileDataEnabled(true);
		// Data goes on and a change is reported for the global settings URI. The service then
		// posts notification 101 with the enabled text and a Disable action at index 1.
		app().getContentResolver().notifyChange(Settings.Global.CONTENT_URI, null);
		idle();
		Notification notification = shadowOf(manager).getNotification(101);
		assertEquals(app().getString(R.string.mobile_data_state_is_enabled), notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(app().getString(R.string.disable).toUpperCase(), notification.actions[1].title);
		service.destroy();
		// Destroying the service removes its notification.
		assertNull(shadowOf(manager).getNotification(101));
	}
}
