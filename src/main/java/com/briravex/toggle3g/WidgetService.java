/*
 * An IntentService that handles two actions on its worker thread: redrawing the home-screen
 * widgets, and toggling mobile data when a widget is tapped. Its static helpers build the intents,
 * either for this service or for the toggler service that matches the Android version. A widget
 * update takes its ids from the intent or, when none are given, from every widget of
 * WidgetReceiver, and its state from the "state" extra or from a live query. Each redrawn widget
 * gets a click intent back to this service with the toggle action, so every tap comes back through
 * onHandleIntent.
 */
package com.briravex.toggle3g;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.briravex.utilities.LogUtilities;

public class WidgetService extends IntentService {
	
	/**
	 * Every widget uses this one request code together with FLAG_UPDATE_CURRENT, so they all share
	 * a single PendingIntent that is updated in place.
	 */
	private static final int PENDING_INTENT_ID = 10001;
	
	public static final String ACTION_UPDATE_WIDGETS = WidgetService.class.getName() + ".UPDATE_WIDGETS";
	public static final String ACTION_TOGGLE_MOBILE_CONNECTION_STATE = WidgetService.class.getName() + ".TOGGLE_MOBILE_CONNECTION_STATE";
	
	/**
	 * A value of 5 makes onWidgetClick sleep for 5000 ms before toggling.
	 */
	public static final int FREE_USERS_SECONDS_DELAY = 5;
	
	public WidgetService(String name) {
		super(name);
	}

	/**
	 * The system creates the service through this no-argument constructor; the class name serves
	 * as the worker thread's name.
	 */
	public WidgetService() {
		this(WidgetService.class.getName());
	}
	
	private void updateWidget(AppWidgetManager app_widget_manager, int widget_id, int state) {
		RemoteViews remote_views = new RemoteViews(getPackageName(), R.layout.widget);
		remote_views.setOnClickPendingIntent(R.id.layout, PendingIntent.getService(this, PENDING_INTENT_ID,
				new Intent(this, getClass()).setAction(ACTION_TOGGLE_MOBILE_CONNECTION_STATE), PendingIntent.FLAG_UPDATE_CURRENT));
		// Anything but enabled or disabled, such as STATE_UNKNOWN on failure, shows the unknown
		// icon.
		if (state == MobileDataToggler.STATE_ENABLED) remote_views.setImageViewResource(R.id.icon, R.drawable.ic_widget_mobile_data_state_enabled);
		else if (state == MobileDataToggler.STATE_DISABLED) remote_views.setImageViewResource(R.id.icon, R.drawable.ic_widget_mobile_data_state_disabled);
		else remote_views.setImageViewResource(R.id.icon, R.drawable.ic_widget_mobile_data_state_unknown);
		app_widget_manager.updateAppWidget(widget_id, remote_views);
	}
	
	private void updateWidgets(Intent intent) {
		int[] widget_ids;
		AppWidgetManager app_widget_manager = AppWidgetManager.getInstance(this);
		// Explicit ids limit the update to those widgets; otherwise every widget bound to
		// WidgetReceiver is redrawn.
		if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) widget_ids = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
		else widget_ids = app_widget_manager.getAppWidgetIds(new ComponentName(this, WidgetReceiver.class));
		// With no widgets nothing is drawn and the mobile data state is not queried.
		if ((widget_ids != null) && (widget_ids.length != 0)) {
			// One state, whether passed in or queried once, is applied to all the widgets.
			int state = ((intent.hasExtra("state")) ? intent.getIntExtra("state", MobileDataToggler.STATE_UNKNOWN) : getMobileDataState(this));
			for (int widget_id : widget_ids) updateWidget(app_widget_manager, widget_id, state);
		}
	}
	
	private void onWidgetClick(Intent intent) {
		if (!Main.getInstance().hasPayedFor()) {
			Main.getInstance().showToast(getString(R.string.regular_users_timeout_advertisement_short, FREE_USERS_SECONDS_DELAY), Toast.LENGTH_LONG);
			// The sleep runs on the worker thread, so the UI is not blocked, but later intents for
			// this service wait until it ends.
			SystemClock.sleep(1000 * FREE_USERS_SECONDS_DELAY);
		}
		toggleMobileDataState(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		LogUtilities.show(this, String.format("Received event '%s'", action));
		// Any other action is logged and ignored.
		if (ACTION_UPDATE_WIDGETS.equals(action)) updateWidgets(intent);
		else if (ACTION_TOGGLE_MOBILE_CONNECTION_STATE.equals(action)) onWidgetClick(intent);
	}
	
	public static void updateWidget(Context context, int widget_id) {
		// Wraps the single id in a one-element array so it travels the same path as a bulk update.
		context.startService(new Intent(context, WidgetService.class)
			.setAction(ACTION_UPDATE_WIDGETS)
			.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widget_id }));
	}
	
	public static void updateWidgets(Context context, int[] widgets_ids, int state) {
		Intent intent = new  Intent(context, WidgetService.class);
		intent.setAction(ACTION_UPDATE_WIDGETS);
		// Null ids leave the extra out, so the service redraws every widget.
		if (widgets_ids != null) intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgets_ids);
		// Passing the known state spares the service a fresh query.
		intent.putExtra("state", state);
		context.startService(intent);
	}
	
	public static void updateWidgets(Context context, int[] widgets_ids) {
		Intent intent = new  Intent(context, WidgetService.class);
		intent.setAction(ACTION_UPDATE_WIDGETS);
		// With no state extra, the service queries the current state itself.
		if (widgets_ids != null) intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgets_ids);
		context.startService(intent);
	}
	
	public static void setMobileDataState(Context context, boolean enable) {
		Intent intent = null;
		// API 21 and above uses the Lollipop toggler and API 16 to 20 the older one; below 16
		// nothing is sent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) intent = new Intent(context, LollipopMobileDataToggler.class);
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) intent = new Intent(context, PreLollipopMobileDataToggler.class);
		if (intent != null) context.startService(intent.setAction(MobileDataToggler.ACTION_SET_MOBILE_DATA_STATE).putExtra("state", enable));
	}
	
	public static void toggleMobileDataState(Context context) {
		Intent intent = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) intent = new Intent(context, LollipopMobileDataToggler.class);
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) intent = new Intent(context, PreLollipopMobileDataToggler.class);
		// Sends the same action as setMobileDataState but without the "state" extra, which is the
		// only difference between the two.
		if (intent != null) context.startService(intent.setAction(MobileDataToggler.ACTION_SET_MOBILE_DATA_STATE));
	}
	
	public static int getMobileDataState(Context context) {
		try {
			boolean mobile_data_enabled = false;
			// The version checks match those in setMobileDataState, so the state is read through
			// the same toggler that changes it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) mobile_data_enabled = LollipopMobileDataToggler.isMobileDataEnabled(context);
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) mobile_data_enabled = PreLollipopMobileDataToggler.isMobileDataEnabled(context);
			else throw new Exception("Current Android version isn't supported");
			// An unsupported version or any exception gives STATE_UNKNOWN.
			return (mobile_data_enabled ? MobileDataToggler.STATE_ENABLED : MobileDataToggler.STATE_DISABLED);
		} catch (Exception e) {
			LogUtilities.show(MainActivity.class, e);
			return MobileDataToggler.STATE_UNKNOWN;
		}
	}
}
