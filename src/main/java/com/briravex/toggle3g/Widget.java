/*
 * Home-screen widget that shows whether mobile data is available and toggles it when tapped.
 * onReceive handles four broadcasts before handing every intent to the base class. A tap toggles
 * data. A mobile connectivity change is reported to Main. An APN availability change is reported
 * to Main and redraws all widgets. A forced update, sent by the static updateWidget helpers,
 * redraws one widget or all of them. onUpdate reads availability once and draws each widget from
 * its own style and label preferences; onDeleted removes those preferences.
 */
package com.briravex.toggle3g;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.RemoteViews;

import com.briravex.utilities.BitmapUtilities;
import com.briravex.utilities.Debug;

public class Widget extends AppWidgetProvider {
	private static final String LOG_SUBTITLE = "Widget";
	
	/**
	 * Carries EXTRA_APPWIDGET_ID; the value UNKNOWN_WIDGET_ID means every widget of this provider
	 * should be redrawn.
	 */
	private static final String FORZE_WIDGETS_UPDATE_ACTION = Widget.class.getName() + ".FORZE_WIDGETS_UPDATE";
	
    public static final String ON_NOTIFICATION_CLICK_ACTION = "com.briravex.toggle3g.NOTFICATION_CLICKED";
	public static final String ON_WIDGET_CLICK_ACTION = "com.briravex.toggle3g.WIDGET_CLICKED";
	private static final int UNKNOWN_WIDGET_ID = -1;

	@Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
        	String action = intent.getAction();
        	if (action != null) {
        		Debug.d(LOG_SUBTITLE, "Received event: " + action);
        		if (action.equals(ON_WIDGET_CLICK_ACTION)) toggleMobileData(context);
        		else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
        			// Only mobile-type events count. CONNECTED reports true and DISCONNECTED
        			// reports false; intermediate states such as CONNECTING are ignored.
        			NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        			if (info != null) {
        				if (info.getType()==ConnectivityManager.TYPE_MOBILE) {
            				if (info.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) Main.notifyStatusChanged(context, true);
            				else if (info.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED) Main.notifyStatusChanged(context, false);
        				}
        			}
        		} else if (action.equals("com.briravex.toggle3g.APN_AVAILABILITY_STATE_CHANGED")) {
    				// A missing "state" extra counts as unavailable.
    				Main.notifyAvailabilityChanged(context, intent.getBooleanExtra("state",false));
        			AppWidgetManager app_widget_manager = AppWidgetManager.getInstance(context);
        			onUpdate(context, app_widget_manager, app_widget_manager.getAppWidgetIds(new ComponentName(context, Widget.class)));
        		} else if (action.equals(FORZE_WIDGETS_UPDATE_ACTION)) {
        			AppWidgetManager app_widget_manager = AppWidgetManager.getInstance(context);
        			// An intent without the extra gets UNKNOWN_WIDGET_ID and so redraws all
        			// widgets, as updateWidgets() requests.
        			int widget_id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,UNKNOWN_WIDGET_ID);
        			if (widget_id == UNKNOWN_WIDGET_ID)
        				onUpdate(context, app_widget_manager, app_widget_manager.getAppWidgetIds(new ComponentName(context, Widget.class)));
        			else onUpdate(context, app_widget_manager, new int[]{widget_id});
        		}
        	}
        }
        // Runs after the custom handling so the base class can still dispatch the standard widget
        // broadcasts to onUpdate and onDeleted.
        super.onReceive(context, intent);
    }
	
	@Override 
    public void onUpdate(Context context, AppWidgetManager app_widget_manager, int[] app_widget_ids) {
    	// Availability is read once, so every widget in the batch shows the same state; an empty
    	// id array draws nothing.
    	boolean available = getMobileDataAvailability(context);
        for (int i=0; i<app_widget_ids.length; i++) {
        	updateWidget(context,app_widget_manager, app_widget_ids[i], available);
        }
    }

	@Override 
	public void onDeleted(Context context, int[] appWidgetIds) {
		for (int i=0; i<appWidgetIds.length; i++) {
			PreferenceKeys.deleteWidgetPreferences(context, appWidgetIds[i]);
		}
	}
	
	private void updateWidget(Context context, AppWidgetManager app_widget_manager, int widget_id, boolean available) {
		Debug.d(LOG_SUBTITLE, "Updating widget identified by "+widget_id);
		
		Bitmap bitmap = null;
		// Widgets with no stored style fall back to the SIM-card icons.
		String style = PreferenceKeys.getWidgetPreference(context, widget_id, "icons_style", "preview_simcard");
		Debug.d(LOG_SUBTITLE, String.format("Widget identified by %d has style: %s (state=%s)",widget_id,style,Boolean.toString(available)));
		
		// A bitmap is only loaded for the custom style. If loading returns null, the code below
		// picks the standard layout and the SIM-card icons, since the style is not "preview_plug".
		if (style.equals("preview_custom")) bitmap = BitmapUtilities.getBitmap(context, PreferenceKeys.getWidgetImagePathname(context, available, widget_id));
		
		RemoteViews views = new RemoteViews(context.getPackageName(),(bitmap != null ? R.layout.custom_widget : R.layout.widget));
		
		if (bitmap != null) views.setImageViewBitmap(R.id.icon, bitmap);
		else if (style.equals("preview_plug")) views.setImageViewResource(R.id.icon, (available ? R.drawable.widget_plug_on : R.drawable.widget_plug_off));
		else views.setImageViewResource(R.id.icon, (available ? R.drawable.widget_simcard_on : R.drawable.widget_simcard_off));
		// The preference is stored as the text of a boolean. parseBoolean treats anything but
		// "true" (ignoring case) as false, which leaves the label visible.
		views.setViewVisibility(R.id.label, (Boolean.parseBoolean(PreferenceKeys.getWidgetPreference(context, widget_id, "hide_label", PreferenceKeys.HIDE_WIDGET_LABEL_DEFAULT)) ? View.GONE : View.VISIBLE));
		
		makeClickable(context, views);
		app_widget_manager.updateAppWidget(widget_id, views);
		
		Debug.d(LOG_SUBTITLE, String.format("Update of widget identified by %d ended",widget_id));
	}
    
	private void makeClickable(Context context, RemoteViews views) {
		// Every widget gets the same broadcast with request code 0, so a tap on any of them
		// toggles mobile data as a whole, not per widget.
		views.setOnClickPendingIntent(R.id.layout, PendingIntent.getBroadcast(
				context, 0, new Intent(ON_WIDGET_CLICK_ACTION), PendingIntent.FLAG_UPDATE_CURRENT));
	}
    
    private boolean getMobileDataAvailability(Context context) {
    	return MobileDataManager.getMobileDataAvailability(context);
    }
    
    private void toggleMobileData(Context context) {
    	MobileDataManager.setMobileDataAvailability(context, MobileDataManager.TOGGLE);
    }
    
    /**
     * Passing UNKNOWN_WIDGET_ID makes the receiver redraw every widget.
     */
    public static void updateWidgets(Context context) {
    	updateWidget(context, UNKNOWN_WIDGET_ID);
    }
    
    /**
     * The redraw is asynchronous. The explicit broadcast arrives later in this provider's
     * onReceive, in the forced-update branch.
     */
    public static void updateWidget(Context context, int widget_id) {
    	Intent intent = new Intent(context, Widget.class);
    	intent.setAction(FORZE_WIDGETS_UPDATE_ACTION);
    	intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget_id);
    	context.sendBroadcast(intent);
    }
}
