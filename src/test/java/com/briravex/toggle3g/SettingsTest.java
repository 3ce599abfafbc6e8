/*
 * Opens PreferencesActivity, or MainActivity for the start, through open(), which keeps the
 * activity and the root PreferenceScreen of MainPreferencesFragment in fields. Tests tap items
 * with Host.click, then fill and press the dialog that latestDialog returns. Each test then checks
 * some of the following: ApplicationPreferences, summaries, enabled states, services started or
 * stopped, and activities started. The stub store's pro purchase is reset after each test so that
 * it can't leak into the next one.
 */
package com.briravex.toggle3g;

import static com.briravex.toggle3g.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.webkit.WebView;

import com.briravex.dialogs.HtmlViewerDialog;
import com.briravex.dialogs.ListSelectionDialog;
import com.briravex.dialogs.RangedIntegerSelectionDialog;
import com.briravex.dialogs.ShowMessageDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.billing.StoreBilling;

/**
 * Jobs 1 and 2: the start and each item of the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Both fields are set by open(), and the tests read and tap through them.
	 */
	private PreferencesActivity iActivity;
	private PreferenceScreen iScreen;

	/**
	 * The fragment is found by its class name as tag; idle() first runs the work posted during
	 * setup.
	 */
	private <T extends PreferencesActivity> T open(Class<T> activity_class) {
		T activity = Robolectric.buildActivity(activity_class).setup().get();
		idle();
		iActivity = activity;
		iScreen = ((PreferenceFragment) activity.getFragmentManager().findFragmentByTag(MainPreferencesFragment.class.getName())).getPreferenceScreen();
		return activity;
	}

	private PreferencesActivity open() {
		return open(PreferencesActivity.class);
	}

	@After
	public void unpay() {
		StoreBilling.setPurchased("pro-version", false);
	}

	@Test
	public void startShowsTheSettingsAndTheSystemAppDialogWhoseExitCloses() {
		// Opening starts MainService and shows the system-app dialog, whose negative button closes
		// the activity.
		MainActivity activity = open(MainActivity.class);
		assertNotNull(iScreen.findPreference("disable-mobile-data-when-screen-off"));
		assertEquals(MainService.class.getName(), nextStartedServiceName());
		ShowMessageDialog dialog = latestDialog();
		assertTrue(texts(dialog).contains(activity.getString(R.string.needs_become_system_app_advertisement)));
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void continueGetsRootFromSuAndReportsThatTheCopyToSystemFailed() throws Exception {
		MainActivity activity = open(MainActivity.class);
		ShowMessageDialog dialog = latestDialog();
		// The positive button keeps the activity open while the shell is reached.
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertFalse(activity.isFinishing());
		// The shell connects in the background; its answer comes back on the main thread.
		for (int i = 0; (i < 200) && (latestDialog() == dialog); i++) {
			Thread.sleep(50);
			idle();
		}
		// The loop waits at most 200 × 50 ms, which is 10 s, for a new dialog. If none came, this
		// is still the first dialog and the text check fails.
		ShowMessageDialog error = latestDialog();
		assertTrue(texts(error).contains(activity.getString(R.string.cant_complete_install_operation)));
		press(error, DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void screenOffItemIsStoredAndSetsServiceAndPeriodicItem() throws Exception {
		open();
		// The screen-on rule and the status-bar icon are turned off first, so the click under test
		// decides whether MainService runs. Turning the item off stops the service and greys out
		// the periodic item; turning it on starts the service again.
		ApplicationPreferences.putBoolean("enable-mobile-data-when-screen-on", false);
		ApplicationPreferences.putString("show-statusbar-icon", "never");
		click(iScreen, "disable-mobile-data-when-screen-off");
		assertFalse(ApplicationPreferences.getBoolean("disable-mobile-data-when-screen-off", true));
		assertEquals(MainService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		assertFalse(iScreen.findPreference("enable-mobile-data-each-time-when-screen-off").isEnabled());
		// This drops earlier starts, so the next check sees only the start caused by the second
		// click.
		clearStartedServices();
		click(iScreen, "disable-mobile-data-when-screen-off");
		assertTrue(ApplicationPreferences.getBoolean("disable-mobile-data-when-screen-off", false));
		assertEquals(MainService.class.getName(), nextStartedServiceName());
		assertTrue(iScreen.findPreference("enable-mobile-data-each-time-when-screen-off").isEnabled());
	}

	@Test
	public void screenOnItemIsStoredAndSetsService() throws Exception {
		open();
		// As above, the other settings that keep MainService running are off, so turning the
		// screen-on rule off stops it.
		ApplicationPreferences.putBoolean("disable-mobile-data-when-screen-off", false);
		ApplicationPreferences.putString("show-statusbar-icon", "never");
		click(iScreen, "enable-mobile-data-when-screen-on");
		assertFalse(ApplicationPreferences.getBoolean("enable-mobile-data-when-screen-on", true));
		assertEquals(MainService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void wifiItemIsStoredAndAppliesTheRuleAtOnce() throws Exception {
		open();
		// Wi-Fi is connected before the rule is on, and its starts are cleared. The count below is
		// then only what the click causes: one toggler run that turns data off.
		sendWifiState(true);
		clearStartedServices();
		setMobileDataEnabled(true);
		click(iScreen, "disable-mobile-data-when-connected-to-wireless-network");
		assertTrue(ApplicationPreferences.getBoolean("disable-mobile-data-when-connected-to-wireless-network", false));
		assertEquals(1, runStartedServices().size());
		assertFalse(isMobileDataEnabled());
	}

	@Test
	public void statusBarIconListStoresSummarisesAndDisablesLockScreenItemForNever() throws Exception {
		open();
		// While unset, the icon setting reads as always.
		assertEquals(app().getString(R.string.statusbar_icon_always), iScreen.findPreference("show-statusbar-icon").getSummary());
		click(iScreen, "show-statusbar-icon");
		ListSelectionDialog dialog = latestDialog();
		ListView list = (ListView) dialog.findViewById(R.id.list);
		// Row 2 is the never entry, and clicking its view selects it before the positive button is
		// pressed.
		list.getAdapter().getView(2, null, list).performClick();
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("never", ApplicationPreferences.getString("show-statusbar-icon", null));
		assertEquals(app().getString(R.string.statusbar_icon_never), iScreen.findPreference("show-statusbar-icon").getSummary());
		// With the icon never shown, the lock-screen item is disabled.
		assertFalse(iScreen.findPreference("show-notification-in-lockscreen").isEnabled());
	}

	@Test
	public void lockScreenItemIsStored() throws Exception {
		open();
		click(iScreen, "show-notification-in-lockscreen");
		assertFalse(ApplicationPreferences.getBoolean("show-notification-in-lockscreen", true));
	}

	@Test
	public void delayIsStoredInMillisecondsAndNegativeWhenImmediate() throws Exception {
		open();
		// The same dialog is used twice. Progress 4 means 5 minutes, stored as 300000 ms; with the
		// immediate box checked, the same time is stored negated as -300000.
		for (boolean immediately : new boolean[] { false, true }) {
			click(iScreen, "time-to-disable-mobile-data-when-screen-off");
			RangedIntegerSelectionDialog dialog = latestDialog();
			((SeekBar) dialog.findViewById(R.id.seekbar)).setProgress(4);
			((CheckBox) dialog.findViewById(R.id.check)).setChecked(immediately);
			press(dialog, DialogInterface.BUTTON_POSITIVE);
			// The summary shows the minutes after screen-off, or the immediate text when the value
			// is negated.
			assertEquals(immediately ? -300000L : 300000L, ApplicationPreferences.getLong("time-to-disable-mobile-data-when-screen-off", 0));
			assertEquals(immediately ? app().getString(R.string.time_to_disable_mobile_data_when_screen_off_immediatelly) : "5 minutes after the screen goes off",
					iScreen.findPreference("time-to-disable-mobile-data-when-screen-off").getSummary());
		}
	}

	@Test
	public void periodicItemOffersTheStoreToFreeUsersWhichLeavesThemUnpaid() throws Exception {
		open();
		click(iScreen, "enable-mobile-data-each-time-when-screen-off");
		ShowMessageDialog dialog = latestDialog();
		assertTrue(texts(dialog).contains(app().getString(R.string.is_a_pro_feature)));
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// The positive button starts the store's buy activity for a result.
		ShadowActivity.IntentForResult purchase = shadowOf(iActivity).getNextStartedActivityForResult();
		assertEquals(StoreBilling.ACTION_BUY, purchase.intent.getAction());
		// The app claims results only for the purchase request code, and a cancelled result leaves
		// the user unpaid.
		assertTrue(app().onActivityResult(purchase.requestCode, Activity.RESULT_CANCELED, null));
		assertFalse(app().onActivityResult(purchase.requestCode + 1, Activity.RESULT_CANCELED, null));
		assertFalse(app().hasPayedFor());
	}

	@Test
	public void periodicItemIsSavedAndSummarisedForProUsers() throws Exception {
		// With the stub reporting a purchase, the version summary gains the pro label.
		StoreBilling.setPurchased("pro-version", true);
		open();
		assertEquals("1.0 " + app().getString(R.string.pro), iScreen.findPreference("app-version").getSummary());
		click(iScreen, "enable-mobile-data-each-time-when-screen-off");
		BackgroundDataActivationTimesDialog dialog = latestDialog();
		((CheckBox) dialog.findViewById(R.id.check)).setChecked(true);
		((SeekBar) dialog.findViewById(R.id.seekbar)).setProgress(9);
		((SeekBar) dialog.findViewById(R.id.duration_seekbar)).setProgress(5);
		// Progress 9 is stored as 10 minutes and duration progress 5 as 60 seconds, as the summary
		// confirms.
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(ApplicationPreferences.getBoolean("enable-mobile-data-each-time-when-screen-off", false));
		assertEquals(10, ApplicationPreferences.getInteger("enable-mobile-data-each-time-when-screen-off-time", 0));
		assertEquals(60, ApplicationPreferences.getInteger("enable-mobile-data-each-time-when-screen-off-duration", 0));
		assertEquals("Every 10 minutes, for 60 seconds", iScreen.findPreference("enable-mobile-data-each-time-when-screen-off").getSummary());
	}

	@Test
	public void tetheringAndUninstallItemsFollowWhatTheDeviceCanDo() {
		open();
		// Robolectric's WifiManager answers the hidden tethering check; /system has no copy here.
		assertNotNull(iScreen.findPreference("dont-disable-mobile-data-when-screen-off-if-tethering"));
		assertFalse(iScreen.findPreference("uninstall-from-system").isEnabled());
	}

	@Test
	public void linksOpenTheStoreTheChangelogAndTheLicences() throws Exception {
		open();
		// The more item opens a view intent on the store's web host, and the other two items load
		// bundled HTML assets in HtmlViewerDialog.
		click(iScreen, "more-by-ryo-software");
		Intent store = shadowOf(iActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("play.google.com", store.getData().getHost());
		click(iScreen, "changelog");
		HtmlViewerDialog changelog = latestDialog();
		assertEquals("file:///android_asset/changelog.html", shadowOf((WebView) changelog.findViewById(R.id.web_view)).getLastLoadedUrl());
		click(iScreen, "free-software-licenses");
		HtmlViewerDialog licenses = latestDialog();
		assertEquals("file:///android_asset/licenses/licenses.html", shadowOf((WebView) licenses.findViewById(R.id.web_view)).getLastLoadedUrl());
		assertTrue(licenses.isShowing());
	}

	@Test
	public void seventhTapOnVersionOpensRegistrationWhoseKeyTheLicenceCheckRefuses() throws Exception {
		open();
		// Six taps show nothing; the seventh opens the registration dialog.
		for (int i = 0; i < 6; i++) click(iScreen, "app-version");
		assertNull(latestDialog());
		click(iScreen, "app-version");
		RegistrationDialog dialog = latestDialog();
		// Save is disabled while the key field is empty.
		assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		((EditText) dialog.findViewById(R.id.text)).setText("ABCD-1234");
		assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		// The key is stored even though the check refuses it. The dialog stays open with an error
		// toast, and pro features stay off.
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("ABCD-1234", ApplicationPreferences.getString("pro-key", null));
		assertEquals(app().getString(R.string.registration_key_isnt_valid), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		assertFalse(app().canUseProFeatures());
	}

	@Test
	public void upArrowCloses() {
		open();
		iActivity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(iActivity.isFinishing());
		// A recreated screen, after a rotation or a registration, keeps one root fragment.
		PreferencesActivity recreated = Robolectric.buildActivity(PreferencesActivity.class).setup().recreate().get();
		// The recreated activity's up arrow must still close it.
		recreated.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(recreated.isFinishing());
	}
}
