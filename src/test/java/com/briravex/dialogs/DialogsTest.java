/*
 * Checks dialog behaviour under Robolectric: each test gets a freshly created activity, builds a
 * dialog on it and drives it as a user would, through row and checkbox clicks, bar moves, the back
 * key and main-looper time. It then reads the state back from the dialog's views and getters.
 * open() rebuilds the activity before every test, so the tests do not depend on their order.
 */
package com.briravex.dialogs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.webkit.WebView;

import com.briravex.toggle3g.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Job 17: the dialogs' own rules.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	private Activity iActivity;

	@Before
	public void open() {
		// setup() takes the activity through create, start and resume, so dialogs built on it have
		// a window to show in.
		iActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * getView with a null recycled view builds a fresh row; performClick fires only that row's own
	 * listener, not the list's item-click listener.
	 */
	private static void clickRow(ListSelectionDialog dialog, int position) {
		ListView list = (ListView) dialog.findViewById(R.id.list);
		list.getAdapter().getView(position, null, list).performClick();
	}

	/**
	 * The positive button is set before show(), when AlertDialog builds its buttons, so the tests
	 * can read whether the dialog enables it.
	 */
	private static ListSelectionDialog shown(ListSelectionDialog dialog) {
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", (DialogInterface.OnClickListener) null);
		dialog.show();
		return dialog;
	}

	@Test
	public void messageCheckboxCountsOnlyWhileVisible() {
		assertFalse(new ShowMessageDialog(iActivity, "text", false, true).isCheckChecked());
		assertTrue(new ShowMessageDialog(iActivity, "text", true).isNotShowAnymoreChecked());
	}

	@Test
	public void multipleSelectionAcceptsOnlyWithAnItemChecked() {
		ListSelectionDialog dialog = shown(new ListSelectionDialog(iActivity, "title", new String[] { "A", "B" }, new String[] { "a", "b" }, new String[] { "b" }));
		// Starting with "b" checked, this tap clears the only checked item: the button turns off
		// and getSelected falls back to "a", the first value.
		clickRow(dialog, 1);
		assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		assertTrue(dialog.getSelection().isEmpty());
		assertEquals("a", dialog.getSelected());
		clickRow(dialog, 0);
		clickRow(dialog, 1);
		assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		// The selection comes back in list order.
		assertEquals(Arrays.asList("a", "b"), dialog.getSelection());
		// A tap on the checkboxes themselves rules the button too.
		ListView list = (ListView) dialog.findViewById(R.id.list);
		// These rows are new views, yet the taps still reach the selection, so the checked state
		// is held by the dialog, not by row views.
		list.getAdapter().getView(0, null, list).findViewById(R.id.check).performClick();
		list.getAdapter().getView(1, null, list).findViewById(R.id.check).performClick();
		assertTrue(dialog.getSelection().isEmpty());
		assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
	}

	@Test
	public void singleSelectionMovesTheChoiceAndNeverClearsIt() {
		ListSelectionDialog dialog = shown(new ListSelectionDialog(iActivity, "title", new String[] { "A", "B", "C" }, new String[] { "a", "b", "c" }, "c"));
		clickRow(dialog, 0);
		assertEquals(Arrays.asList("a"), dialog.getSelection());
		// Tapping the chosen row again keeps it instead of unchecking it.
		clickRow(dialog, 0);
		assertEquals(Arrays.asList("a"), dialog.getSelection());
	}

	@Test
	public void rangedValueSnapsToStepsWithinRangeAndTheCheckCanDisableTheBar() {
		RangedIntegerSelectionDialog dialog = new RangedIntegerSelectionDialog(iActivity, "title", "subtitle", "check", false, true, 10, 47, 100, 15, R.string.time_to_disable_mobile_data_when_screen_off_summary);
		dialog.show();
		// 47 snaps down to a step from the minimum: (47 − 10) / 15 = 2, giving 10 + 2 × 15 = 40.
		assertEquals(40, dialog.getProgress());
		assertEquals("40 minutes after the screen goes off", ((TextView) dialog.findViewById(R.id.value)).getText().toString());
		SeekBar seekbar = (SeekBar) dialog.findViewById(R.id.seekbar);
		// Past the end, the bar clamps to its last step, (100 − 10) / 15 = 6, which reads back as
		// 10 + 6 × 15 = 100.
		seekbar.setProgress(100);
		assertEquals(100, dialog.getProgress());
		((CheckBox) dialog.findViewById(R.id.check)).setChecked(true);
		assertFalse(seekbar.isEnabled());
		// Below the minimum, 5 is raised to 10.
		assertEquals(10, new RangedIntegerSelectionDialog(iActivity, "title", null, 10, 5, 100).getProgress());
	}

	@Test
	public void delayerCountsDownEachSecondAndDismissesItself() {
		DelayerDialog dialog = new DelayerDialog(iActivity, R.string.regular_users_timeout_advertisement_short, 2, true, false);
		dialog.show();
		// After one second, both the bar and the text show 1.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(1, ((ProgressBar) dialog.findViewById(R.id.countdown)).getProgress());
		assertEquals(iActivity.getString(R.string.regular_users_timeout_advertisement_short, 1), ((TextView) dialog.findViewById(R.id.description)).getText().toString());
		// With 2 seconds given, the dialog is still up at two seconds and closes only on the third
		// tick.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(dialog.isShowing());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void htmlViewerBackWalksThePagesBeforeClosing() {
		HtmlViewerDialog dialog = new HtmlViewerDialog(iActivity, "file:///android_asset/changelog.html");
		dialog.show();
		// The shadow decides whether the web view has history: with some, back stays in the
		// dialog; without, back dismisses it.
		shadowOf((WebView) dialog.findViewById(R.id.web_view)).setCanGoBack(true);
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		shadowOf((WebView) dialog.findViewById(R.id.web_view)).setCanGoBack(false);
		dialog.onBackPressed();
		assertFalse(dialog.isShowing());
	}
}
