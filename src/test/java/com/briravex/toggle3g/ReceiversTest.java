/*
 * Sends the broadcasts the system would send, namely Wi-Fi state changes through
 * Host.sendWifiState, package replacement, boot and the unlocker's answer, and checks what the
 * app's receivers do. For the Wi-Fi rule, runStartedServices runs the toggler requests so that the
 * shadow data state can be read back.
 */
package com.briravex.toggle3g;

import static com.briravex.toggle3g.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Jobs 7, 8 and 11: the Wi-Fi rule, the service after an update or a restart, and the unlocker's
 * answer.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
	@Test
	public void wifiConnectedTurnsDataOffAndDisconnectedTurnsItOnWhileScreenOn() throws Exception {
		// Only changes of the Wi-Fi state count: it starts disconnected, the rule still off.
		sendWifiState(false);
		ApplicationPreferences.putBoolean("disable-mobile-data-when-connected-to-wireless-network", true);
		setMobileDataEnabled(true);
		// With the rule on and data on, connecting turns data off and disconnecting turns it back
		// on.
		sendWifiState(true);
		runStartedServices();
		assertFalse(isMobileDataEnabled());
		sendWifiState(false);
		runStartedServices();
		assertTrue(isMobileDataEnabled());
	}

	@Test
	public void wifiDisconnectedWithScreenOffTurnsDataOnOnlyWithoutTheScreenOffRule() throws Exception {
		// The screen is off and the screen-off rule keeps its default, so a disconnect then starts
		// nothing.
		ApplicationPreferences.putBoolean("disable-mobile-data-when-connected-to-wireless-network", true);
		setScreenOn(false);
		sendWifiState(true);
		runStartedServices();
		sendWifiState(false);
		assertTrue(runStartedServices().isEmpty());
		ApplicationPreferences.putBoolean("disable-mobile-data-when-screen-off", false);
		// Connecting again makes the next disconnect a change once more.
		sendWifiState(true);
		sendWifiState(false);
		runStartedServices();
		assertTrue(isMobileDataEnabled());
	}

	@Test
	public void wifiRuleOffChangesNothing() throws Exception {
		sendWifiState(false);
		sendWifiState(true);
		// The rule is off by default, so neither change starts a service.
		assertNull(nextStartedService());
	}

	@Test
	public void updateAndRestartSetTheServiceState() {
		app().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		idle();
		assertEquals(MainService.class.getName(), nextStartedServiceName());
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals(MainService.class.getName(), nextStartedServiceName());
		// The default of true makes a missing key fail, so boot must store false.
		assertFalse(ApplicationPreferences.getBoolean("device-restarted-after-app-install", true));
	}

	@Test
	public void unlockerAnswerIsStoredAndBroadcast() {
		installUnlocker();
		LicenseAnswerReceiver.tryUnlockFeatures(app());
		List<Intent> broadcasts = shadowOf(app()).getBroadcastIntents();
		// Before any answer, the last broadcast is the request sent to the unlocker.
		assertEquals("com.briravex.unlocker.TEST", broadcasts.get(broadcasts.size() - 1).getAction());
		app().sendBroadcast(new Intent(app(), LicenseAnswerReceiver.class).putExtra("answer", true));
		idle();
		assertTrue(PreferenceKeys.getPreferences(app()).getBoolean("features_unlocked", false));
		// The list was fetched before the answer, and this check expects it to hold the broadcast
		// sent afterwards.
		assertEquals(LicenseAnswerReceiver.UNLOCK_STATE_CHANGED_ACTION, broadcasts.get(broadcasts.size() - 1).getAction());
	}

	@Test
	public void withoutTheUnlockerFeaturesStayLocked() {
		// A stored unlock is cleared when no unlocker is installed.
		PreferenceKeys.getPreferences(app()).edit().putBoolean("features_unlocked", true).commit();
		LicenseAnswerReceiver.tryUnlockFeatures(app());
		assertFalse(PreferenceKeys.getPreferences(app()).getBoolean("features_unlocked", true));
	}
}
