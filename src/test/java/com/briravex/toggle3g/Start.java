/*
 * Builds MainActivity under Robolectric, runs the main looper until it is idle, then renders the
 * screen as text and prints it to standard output. The output is the action bar title, then one
 * line for each top-level preference of the fragment tagged with MainPreferencesFragment's class
 * name, then the texts of the latest dialog if it is still showing.
 */
package com.briravex.toggle3g;

import android.app.Dialog;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: Robolectric, the app's host here, creates Main, launches MainActivity and prints
 * what the screen shows. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Work posted to the main looper during setup has not run yet, so reading the fragment or
		// dialog before this could miss them.
		ShadowLooper.idleMainLooper();
		StringBuilder screen = new StringBuilder("== " + activity.getSupportActionBar().getTitle() + " ==\n");
		// The fragment is found by the tag equal to its class name; if no fragment has that tag,
		// the cast yields null and getPreferenceScreen throws a NullPointerException.
		PreferenceScreen preferences = ((PreferenceFragment) activity.getFragmentManager().findFragmentByTag(MainPreferencesFragment.class.getName())).getPreferenceScreen();
		for (int i = 0; i < preferences.getPreferenceCount(); i++) {
			Preference preference = preferences.getPreference(i);
			// A checked box gives "[x] ", an unchecked one "[ ] ", and any other preference kind
			// gives no prefix.
			String check = (preference instanceof CheckBoxPreference) ? (((CheckBoxPreference) preference).isChecked() ? "[x] " : "[ ] ") : "";
			// For example, a checked, disabled box titled "Data" with summary "On" prints "[x]
			// Data - On (disabled)". A null summary adds nothing.
			screen.append(String.format("%s%s%s%s\n", check, preference.getTitle(), preference.getSummary() == null ? "" : " - " + preference.getSummary(), preference.isEnabled() ? "" : " (disabled)"));
		}
		// The latest dialog may be null or already dismissed; only one that is still showing is
		// printed.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if ((dialog != null) && dialog.isShowing()) {
			screen.append("== Dialog ==\n");
			appendTexts(dialog.getWindow().getDecorView(), screen);
		}
		System.out.print(screen);
	}

	/**
	 * Walks the view tree depth first. A view that is not VISIBLE is skipped together with all its
	 * children, and empty texts add no line.
	 */
	static void appendTexts(View view, StringBuilder screen) {
		if (view.getVisibility() != View.VISIBLE) return;
		if ((view instanceof TextView) && (((TextView) view).getText().length() > 0)) screen.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) appendTexts(((ViewGroup) view).getChildAt(i), screen);
	}
}
