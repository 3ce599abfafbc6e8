/*
 * Tests the home-screen widget that ShadowAppWidgetManager creates from WidgetReceiver and
 * R.layout.widget. Each test checks the widget through the rendered view: the icon's source
 * drawable resource, or a click on the layout followed by the services that click starts. The
 * state test sends mobile-data state broadcasts and checks the redrawn icon after each one. The
 * tap tests compare free and paying users by the delay, the toast and the final data state.
 * StoreBilling keeps purchases in a static set, so the @After method clears the "pro-version"
 * purchase.
 */
package com.briravex.toggle3g;

import static com.briravex.toggle3g.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import stubs.billing.StoreBilling;

/**
 * Job 5: the widget's state icon, its tap and its redraw on state broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	private static ShadowAppWidgetManager widgets() {
		return shadowOf(AppWidgetManager.getInstance(app()));
	}

	private static int icon(int widget_id) {
		// Reads the widget's R.id.icon ImageView and returns the resource id its drawable was
		// created from, so assertions compare drawables as R.drawable ids.
		return shadowOf(((ImageView) widgets().getViewFor(widget_id).findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * The purchase set is static and outlives a single test, so without this reset the paying-user
	 * test would leave the free-user test seeing a purchase.
	 */
	@After
	public void unpay() {
		StoreBilling.setPurchased("pro-version", false);
	}

	@Test
	public void showsTheStateAndRedrawsOnStateBroadcasts() throws Exception {
		int widget_id = widgets().createWidget(WidgetReceiver.class, R.layout.widget);
		// The first icon is checked only after the services started while the widget was created
		// have run.
		runStartedServices();
		assertEquals(R.drawable.ic_widget_mobile_data_state_disabled, icon(widget_id));
		app().sendBroadcast(new Intent(MobileDataToggler.ACTION_MOBILE_DATA_STATE_CHANGED).putExtra(MobileDataToggler.EXTRA_STATE, MobileDataToggler.STATE_ENABLED));
		// Each broadcast is followed by idle and then runStartedServices, in that order, before
		// the icon is read again.
		idle();
		runStartedServices();
		assertEquals(R.drawable.ic_widget_mobile_data_state_enabled, icon(widget_id));
		app().sendBroadcast(new Intent(MobileDataToggler.ACTION_MOBILE_DATA_STATE_CHANGED).putExtra(MobileDataToggler.EXTRA_STATE, MobileDataToggler.STATE_UNKNOWN));
		idle();
		runStartedServices();
		assertEquals(R.drawable.ic_widget_mobile_data_state_unknown, icon(widget_id));
	}

	@Test
	public void tapMakesFreeUsersWaitThenToggles() throws Exception {
		int widget_id = widgets().createWidget(WidgetReceiver.class, R.layout.widget);
		runStartedServices();
		widgets().getViewFor(widget_id).findViewById(R.id.layout).performClick();
		long since = SystemClock.elapsedRealtime();
		// The click must have started a service whose first action is the toggle action.
		assertEquals(WidgetService.ACTION_TOGGLE_MOBILE_CONNECTION_STATE, runStartedServices().get(0).getAction());
		// A free user sees the short advertisement toast naming a 5-second wait, and at least 5
		// seconds of elapsed realtime pass before mobile data is on.
		assertTrue(ShadowToast.showedToast(app().getString(R.string.regular_users_timeout_advertisement_short, 5)));
		assertTrue(elapsed(since).getSeconds() >= 5);
		assertTrue(isMobileDataEnabled());
	}

	@Test
	public void tapTogglesAtOnceForPayingUsers() throws Exception {
		StoreBilling.setPurchased("pro-version", true);
		int widget_id = widgets().createWidget(WidgetReceiver.class, R.layout.widget);
		runStartedServices();
		View layout = widgets().getViewFor(widget_id).findViewById(R.id.layout);
		layout.performClick();
		long since = SystemClock.elapsedRealtime();
		runStartedServices();
		// With the purchase set, no time passes and no toast appears, yet mobile data still ends
		// up enabled.
		assertEquals(0, elapsed(since).getSeconds());
		assertFalse(ShadowToast.showedToast(app().getString(R.string.regular_users_timeout_advertisement_short, 5)));
		assertTrue(isMobileDataEnabled());
	}
}
