package com.briravex.toggle3g;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.briravex.utilities.LogUtilities;

public class WidgetReceiver extends AppWidgetProvider {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		LogUtilities.show(this, String.format("Received event '%s'", action));
		// The broadcast carries the new state, passed on so widgets need not query it again. A
		// missing extra gives STATE_UNKNOWN, which shows the unknown icon.
		if (MobileDataToggler.ACTION_MOBILE_DATA_STATE_CHANGED.equals(action)) WidgetService.updateWidgets(context, null, intent.getIntExtra("state", MobileDataToggler.STATE_UNKNOWN));
		// The base class dispatches onUpdate and the other widget callbacks.
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager app_widget_manager, int[] widgets_ids) {
		WidgetService.updateWidgets(context, widgets_ids);
 	}
}
