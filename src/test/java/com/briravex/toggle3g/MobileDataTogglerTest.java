/*
 * Requests from WidgetService and from the shortcut activity only queue service starts.
 * Host.runStartedServices then runs each IntentService, and the tests read back the shadow
 * telephony state, the last broadcast and the latest toast.
 */
package com.briravex.toggle3g;

import static com.briravex.toggle3g.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Jobs 4 and 6: the toggle services and the shortcut.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileDataTogglerTest {
	/**
	 * Only the newest broadcast is read, after checking that it is a state change.
	 */
	private static int lastBroadcastState() {
		List<Intent> broadcasts = shadowOf(app()).getBroadcastIntents();
		Intent intent = broadcasts.get(broadcasts.size() - 1);
		assertEquals(MobileDataToggler.ACTION_MOBILE_DATA_STATE_CHANGED, intent.getAction());
		return intent.getIntExtra(MobileDataToggler.EXTRA_STATE, -2);
	}

	@Test
	public void setsOrFlipsTheStateBroadcastsItAndToasts() throws Exception {
		WidgetService.setMobileDataState(app(), true);
		runStartedServices();
		assertTrue(isMobileDataEnabled());
		assertEquals(MobileDataToggler.STATE_ENABLED, lastBroadcastState());
		assertEquals(app().getString(R.string.mobile_data_connections_activated), ShadowToast.getTextOfLatestToast());
		// With data now on, a toggle request without a state turns it off.
		WidgetService.toggleMobileDataState(app());
		runStartedServices();
		assertFalse(isMobileDataEnabled());
		assertEquals(MobileDataToggler.STATE_DISABLED, lastBroadcastState());
		assertEquals(app().getString(R.string.mobile_data_connections_deactivated), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failureToastsAndBroadcastsUnknownState() throws Exception {
		// SDK 35's ConnectivityManager no longer has the pre-Lollipop setter.
		app().startService(new Intent(app(), PreLollipopMobileDataToggler.class).setAction(MobileDataToggler.ACTION_SET_MOBILE_DATA_STATE).putExtra(MobileDataToggler.EXTRA_STATE, true));
		runStartedServices();
		// The toggler fails, so the broadcast carries the unknown state and an error toast is
		// shown.
		assertEquals(MobileDataToggler.STATE_UNKNOWN, lastBroadcastState());
		assertEquals(app().getString(R.string.cant_perform_requested_operation), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shortcutFlipsTheStateAndCloses() throws Exception {
		ToggleMobileData activity = Robolectric.buildActivity(ToggleMobileData.class).setup().get();
		assertTrue(activity.isFinishing());
		Intent intent = nextStartedService();
		assertFalse(intent.hasExtra(MobileDataToggler.EXTRA_STATE));
		// nextStartedService took the request off the queue, so it is started again for
		// runStartedServices to find. Data was off, so the flip turns it on.
		app().startService(intent);
		runStartedServices();
		assertTrue(isMobileDataEnabled());
	}
}
