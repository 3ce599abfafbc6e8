/*
 * Builds the app's settings screen from an XML resource and keeps each preference's summary and
 * enabled state in step with values held in ApplicationPreferences. onCreate loads the layout,
 * then initializePreferences registers this fragment as click or change listener, removes entries
 * the device cannot support, and fills summaries from stored values. Clicks open dialogs whose
 * accept buttons write the new value back to ApplicationPreferences and then call the matching
 * summary setter. Switch changes are stored, then MainService or WifiStateChangedReceiver is told
 * so running behaviour follows the new setting.
 */
package com.briravex.toggle3g;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;

import com.briravex.dialogs.HtmlViewerDialog;
import com.briravex.dialogs.ListSelectionDialog;
import com.briravex.dialogs.RangedIntegerSelectionDialog;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.WiFiUtilities;

public class MainPreferencesFragment extends PreferenceFragment implements OnPreferenceClickListener, OnPreferenceChangeListener {
	/**
	 * Every seventh tap on the version entry (7, 14, 21, ...) may open the promo code prompt.
	 */
	private static final int REQUIRED_APP_VERSION_KEY_CLICKS = 7;
	
	private static final String APP_VERSION_KEY = "app-version";
	private static final String UNINSTALL_FROM_SYSTEM_KEY = "uninstall-from-system";
	private static final String MORE_BY_RYO_SOFTWARE_KEY = "more-by-ryo-software";
	private static final String CHANGELOG_KEY = "changelog";
	private static final String FREE_SOFTWARE_LICENSES_KEY = "free-software-licenses";
	
	/**
	 * Counts version taps for the life of this fragment instance, so it starts again from zero
	 * whenever the fragment is created anew.
	 */
	private int iAppVersionKeyClicks = 0;
	
	@Override
	public void onCreate(Bundle saved_instance_state) {
		super.onCreate(saved_instance_state);
		// The XML must be loaded before initializePreferences, since every findPreference call
		// there looks up a key it defines.
		addPreferencesFromResource(R.xml.main_preferences);
		initializePreferences();
	}
	
	private void initializePreferences() {
		findPreference("disable-mobile-data-when-screen-off").setOnPreferenceChangeListener(this);
		// The tethering exception is taken off the screen when the device cannot report whether
		// tethering is active.
		if (! WiFiUtilities.canCheckIfTetheringActive(getActivity()))
			getPreferenceScreen().removePreference(findPreference("dont-disable-mobile-data-when-screen-off-if-tethering"));
		findPreference("disable-mobile-data-when-connected-to-wireless-network").setOnPreferenceChangeListener(this);
		findPreference("show-statusbar-icon").setOnPreferenceClickListener(this);
		findPreference("show-notification-in-lockscreen").setOnPreferenceChangeListener(this);
		// Before Lollipop the lock screen entry is removed, so later code must allow
		// findPreference to return null for it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			getPreferenceScreen().removePreference(findPreference("show-notification-in-lockscreen"));
		}
		findPreference("disable-mobile-data-when-screen-off").setOnPreferenceChangeListener(this);
		findPreference("time-to-disable-mobile-data-when-screen-off").setOnPreferenceClickListener(this);
		findPreference("enable-mobile-data-each-time-when-screen-off").setOnPreferenceClickListener(this);
		findPreference("enable-mobile-data-when-screen-on").setOnPreferenceChangeListener(this);
		findPreference(UNINSTALL_FROM_SYSTEM_KEY).setOnPreferenceClickListener(this);
		// Uninstalling from the system partition is only offered while SystemAppInstaller reports
		// the app installed there.
		findPreference(UNINSTALL_FROM_SYSTEM_KEY).setEnabled(SystemAppInstaller.isInstalled(getActivity()));
		findPreference(MORE_BY_RYO_SOFTWARE_KEY).setOnPreferenceClickListener(this);
		findPreference(CHANGELOG_KEY).setOnPreferenceClickListener(this);
		findPreference(FREE_SOFTWARE_LICENSES_KEY).setOnPreferenceClickListener(this);
		if (Main.getInstance().canUseProFeatures()) {
			// Pro users see the pro label appended to the version summary from the XML.
			findPreference(APP_VERSION_KEY).setSummary(findPreference(APP_VERSION_KEY).getSummary() + " " + getString(R.string.pro));
		}
		findPreference(APP_VERSION_KEY).setOnPreferenceClickListener(this);
		// These setters read stored values rather than the widgets, so the summaries show what
		// ApplicationPreferences holds when the screen opens.
		setEnableMobileDataEachTimeWhenScreenOffSummary();
		setStatusBarIconSummary();
		setShowNotificationInLockScreenAvailability();
		setTimeToDisableDataWhenScreenOffSummary();
	}

	private void setTimeToDisableDataWhenScreenOffSummary() {
	  	long time_to_disable_data_when_screen_off = ApplicationPreferences.getLong("time-to-disable-mobile-data-when-screen-off", ApplicationPreferences.TIME_TO_DISABLE_DATA_WHEN_SCREEN_OFF_DEFAULT);
	  	// Zero or a negative stored value both show "immediately"; a negative value still carries
	  	// the minutes the user last picked.
	  	if (time_to_disable_data_when_screen_off <= 0)
	  		findPreference("time-to-disable-mobile-data-when-screen-off").setSummary(R.string.time_to_disable_mobile_data_when_screen_off_immediatelly);
	  	else findPreference("time-to-disable-mobile-data-when-screen-off").setSummary(getString(R.string.time_to_disable_mobile_data_when_screen_off_summary, time_to_disable_data_when_screen_off / 60000L));
	}

	private void setEnableMobileDataEachTimeWhenScreenOffSummary() {
		// The periodic re-enable option only makes sense when data is turned off with the screen,
		// so it is greyed out otherwise.
		findPreference("enable-mobile-data-each-time-when-screen-off").setEnabled(ApplicationPreferences.getBoolean("disable-mobile-data-when-screen-off", ApplicationPreferences.DISABLE_DATA_WHEN_SCREEN_OFF_DEFAULT));
	  	if (ApplicationPreferences.getBoolean("enable-mobile-data-each-time-when-screen-off", ApplicationPreferences.ENABLE_MOBILE_DATA_EACH_TIME_WHEN_SCREEN_OFF_DEFAULT))
	  		findPreference("enable-mobile-data-each-time-when-screen-off").setSummary(getString(R.string.enable_mobile_data_each_time_when_screen_off_on, ApplicationPreferences.getInteger("enable-mobile-data-each-time-when-screen-off-time", ApplicationPreferences.ENABLE_MOBILE_DATA_EACH_TIME_WHEN_SCREEN_OFF_TIME_DEFAULT), ApplicationPreferences.getInteger("enable-mobile-data-each-time-when-screen-off-duration", ApplicationPreferences.ENABLE_MOBILE_DATA_EACH_TIME_WHEN_SCREEN_OFF_DURATION_DEFAULT)));
	  	else findPreference("enable-mobile-data-each-time-when-screen-off").setSummary(R.string.enable_mobile_data_each_time_when_screen_off_off);
	  }

	private void setStatusBarIconSummary() {
		String value = ApplicationPreferences.getString("show-statusbar-icon", ApplicationPreferences.SHOW_STATUSBAR_ICON_DEFAULT);
		// The values and descriptions arrays are read in parallel by index; if the stored value
		// matches none, the summary is left as it was.
		for (int i=0; i < ApplicationPreferences.SHOW_STATUSBAR_NOTIFICATION_VALUES.length; i++) {
			if (ApplicationPreferences.SHOW_STATUSBAR_NOTIFICATION_VALUES[i].equals(value)) {
				findPreference("show-statusbar-icon").setSummary(ApplicationPreferences.SHOW_STATUSBAR_NOTIFICATION_DESCRIPTIONS[i]);
				break;
			}
		}
	}

	private void setShowNotificationInLockScreenAvailability() {
		Preference preference = findPreference("show-notification-in-lockscreen");
		if (preference != null) {
			String value = ApplicationPreferences.getString("show-statusbar-icon", ApplicationPreferences.SHOW_STATUSBAR_ICON_DEFAULT);
			// A lock screen notification needs a status bar notification, so the entry is disabled
			// when the icon setting is "never".
			preference.setEnabled(! "never".equals(value));
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if ("time-to-disable-mobile-data-when-screen-off".equals(preference.getKey())) {
			final long time_to_disable_data_when_screen_off = ApplicationPreferences.getLong("time-to-disable-mobile-data-when-screen-off", ApplicationPreferences.TIME_TO_DISABLE_DATA_WHEN_SCREEN_OFF_DEFAULT);
	  		// Math.abs recovers the minutes from a negative "immediately" value, e.g. -300000
	  		// opens the dialog checked with 5 minutes selected.
	  		final RangedIntegerSelectionDialog dialog = new RangedIntegerSelectionDialog(getActivity(), preference.getTitle().toString(), getString(R.string.time_to_disable_mobile_data_when_screen_off_description), getString(R.string.time_to_disable_mobile_data_when_screen_off_immediatelly), time_to_disable_data_when_screen_off <= 0, true, 1, (int) Math.abs(time_to_disable_data_when_screen_off / 60000L), 30, 1);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The long literal keeps the multiplication in long arithmetic.
					long time_to_disable_data_when_screen_off = ((RangedIntegerSelectionDialog) dialog).getProgress() * 60000L;
					// A negative value means "immediately" while keeping the selected minutes
					if (((RangedIntegerSelectionDialog) dialog).isChecked()) time_to_disable_data_when_screen_off *= -1;
					ApplicationPreferences.putLong("time-to-disable-mobile-data-when-screen-off", time_to_disable_data_when_screen_off);
					setTimeToDisableDataWhenScreenOffSummary();
				}
			});
			// A null listener only dismisses the dialog, leaving the stored value unchanged.
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (OnClickListener) null);
    		dialog.show();
		}
		// The else-if chain starts here, apart from the check above; since each key differs, at
		// most one branch handles a given click.
		if ("enable-mobile-data-each-time-when-screen-off".equals(preference.getKey())) {
	  		// The activation times dialog is only for pro users; others get a message offering the
	  		// purchase.
	  		if (Main.getInstance().canUseProFeatures()) {
	  			BackgroundDataActivationTimesDialog dialog = new BackgroundDataActivationTimesDialog(getActivity());
	  			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((BackgroundDataActivationTimesDialog) dialog).save();
						setEnableMobileDataEachTimeWhenScreenOffSummary();
					}
	  			});
		  		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (OnClickListener) null);
		    	dialog.show();
	  		} else {
		    	ShowMessageDialog dialog = new ShowMessageDialog(getActivity(), getString(R.string.is_a_pro_feature));
		    	dialog.setTitle(R.string.information);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.buy_it), new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Main.getInstance().buyProVersion(getActivity());
					}
	  			});
		    	dialog.show();
	  		}
	  	} else if ("show-statusbar-icon".equals(preference.getKey())) {
			final ListSelectionDialog dialog = new ListSelectionDialog(getActivity(), preference.getTitle().toString(), ApplicationPreferences.SHOW_STATUSBAR_NOTIFICATION_DESCRIPTIONS, ApplicationPreferences.SHOW_STATUSBAR_NOTIFICATION_VALUES, ApplicationPreferences.getString("show-statusbar-icon", ApplicationPreferences.SHOW_STATUSBAR_ICON_DEFAULT));
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ApplicationPreferences.putString("show-statusbar-icon", ((ListSelectionDialog) dialog).getSelected());
					// The service is refreshed so the new icon choice takes effect at once, before
					// the two summaries that depend on it are redrawn.
					MainService.setServiceState(getActivity());
					setStatusBarIconSummary();
					setShowNotificationInLockScreenAvailability();
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (OnClickListener) null);
			dialog.show();
	  	} else if (UNINSTALL_FROM_SYSTEM_KEY.equals(preference.getKey())) {
	  		// Uninstalling from the system partition is delegated to the permissions manager,
	  		// which needs the activity as context.
	  		Main.getInstance().getSystemAppPermissionsManager().uninstall(getActivity());
	  	} else if (MORE_BY_RYO_SOFTWARE_KEY.equals(preference.getKey())) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer"));
			// The store page is opened as a new task, outside this activity's back stack.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getActivity().startActivity(intent);
	  	} else if (CHANGELOG_KEY.equals(preference.getKey())) {
	  		// The changelog is loaded from assets through a file URL, with the file name picked
	  		// for the current locale.
	  		HtmlViewerDialog dialog = new HtmlViewerDialog(getActivity(), "file:///android_asset/" + Main.getInstance().getLocalizedAsset("changelog", "html"));
	  		dialog.setTitle(preference.getTitle());
	  		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), (OnClickListener) null);
	  		dialog.show();
	  	} else if (FREE_SOFTWARE_LICENSES_KEY.equals(preference.getKey())) {
	  		// The licenses page has a single fixed asset path.
	  		HtmlViewerDialog dialog = new HtmlViewerDialog(getActivity(), "file:///android_asset/licenses/licenses.html");
	  		dialog.setTitle(preference.getTitle());
	  		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), (OnClickListener) null);
	  		dialog.show();
		} else if (APP_VERSION_KEY.equals(preference.getKey())) {
	  		iAppVersionKeyClicks++;
	  		// Users who have already paid never see the promo code prompt, whatever the tap count.
	  		if ((iAppVersionKeyClicks % REQUIRED_APP_VERSION_KEY_CLICKS == 0) && (! Main.getInstance().hasPayedFor())) PreferencesActivity.onPromoCodeEnterRequired(getActivity(), false);
	  	}
		// Returning false does not mark the click as consumed, so the preference's default click
		// handling can still run.
		return false;
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object new_value) {
		if ("enable-mobile-data-when-screen-on".equals(preference.getKey())) {
			// Each handled key is a two-state preference, so the new value arrives as a Boolean
			// and is mirrored into ApplicationPreferences.
			ApplicationPreferences.putBoolean(preference.getKey(), (Boolean) new_value);
			MainService.setServiceState(getActivity());
		} else if ("disable-mobile-data-when-screen-off".equals(preference.getKey())) {
			ApplicationPreferences.putBoolean(preference.getKey(), (Boolean) new_value);
			// The dependent option's enabled state and summary are refreshed before the service is
			// updated.
			setEnableMobileDataEachTimeWhenScreenOffSummary();
			MainService.setServiceState(getActivity());
		} else if ("disable-mobile-data-when-connected-to-wireless-network".equals(preference.getKey())) {
			ApplicationPreferences.putBoolean(preference.getKey(), (Boolean) new_value);
			// The wireless network rule is handled by the Wi-Fi receiver rather than the service,
			// so that receiver is told instead.
			WifiStateChangedReceiver.onPreferencesChanged(getActivity());
		} else if ("show-notification-in-lockscreen".equals(preference.getKey())) {
			ApplicationPreferences.putBoolean(preference.getKey(), (Boolean) new_value);
			MainService.setServiceState(getActivity());
		}
		// Returning true accepts the change, so the preference widget also shows the new state.
		return true;
	}
	
}
