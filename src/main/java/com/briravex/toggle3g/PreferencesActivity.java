/*
 * Hosts a stack of preference fragments and sends menu, back and activity-result events to the
 * fragment on top of the back stack. It also keeps a root shell connection, which fragments
 * request through connect and which is dropped when the activity is destroyed. A static helper
 * shows the registration dialog, which stores the entered account and key and checks them.
 */
package com.briravex.toggle3g;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Toast;

import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.ShellProcess;
import com.briravex.utilities.StatusBarUtilities;

public class PreferencesActivity extends AppCompatActivity {
	public static final String EXTRA_SETTINGS_TYPE									= "type";
	public static final String EXTRA_SETTINGS_TYPE_CALENDAR_NOTIFICATION_PREFERENCES	= "calendar-notification-preferences";

	private ShellProcess iShellProcess = null;
	
	@Override
	public void onCreate(Bundle save_instance_state) {
		super.onCreate(save_instance_state);
		// Root is required here, but nothing connects yet; connect() does that on demand.
		iShellProcess = new ShellProcess(this, ShellProcess.RootMode.ROOT_REQUIRED);
		setContentView(R.layout.preferences);
		PreferenceFragment main_fragment = new MainPreferencesFragment();
		// The root fragment also goes on the back stack, so getCurrentFragmentName() always finds
		// an entry. A recreated activity gets its back stack back, root included.
		if (save_instance_state == null) getFragmentManager().beginTransaction()
				.replace(R.id.preferences, main_fragment, main_fragment.getClass().getName())
				.addToBackStack(main_fragment.getClass().getName()).commit();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		StatusBarUtilities.setColor(this,ColorUtilities.getColorFromResource(this, R.color.primary));
	}

	@Override
	protected void onDestroy() {
		iShellProcess.disconnect();
		super.onDestroy();
	}

	public String getCurrentFragmentName() {
		// The lookups below use this name as a fragment tag, which works where a fragment's tag
		// equals its back stack name, as it does for the root fragment.
		return getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount()-1).getName();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up behaves exactly like the back key.
				getActivity().onBackPressed();
				break;
			default:
				// Every other item goes to the top fragment, and true is returned in all cases.
				getFragmentManager().findFragmentByTag(getCurrentFragmentName()).onOptionsItemSelected(item);
				break;
		}
		return true;
	}

	public PreferencesActivity getActivity() {
		return this;
	}

	@Override
	public void onBackPressed() {
		// With only the root left, the activity finishes instead of popping, which would leave the
		// container empty.
		if (getFragmentManager().getBackStackEntryCount() == 1) finish();
		else getFragmentManager().popBackStack();
	}
	
	public void buyProVersion() {
		Main.getInstance().buyProVersion(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Main sees each result first, and the top fragment gets it only if Main does not handle
		// it.
		if (! Main.getInstance().onActivityResult(requestCode, resultCode, data)) {
			getFragmentManager().findFragmentByTag(getCurrentFragmentName()).onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public void connect(ShellProcess.RootShellProcessConnectorTask.OnRootPermissionsListener listener) {
		// When not connected, a background task connects and then notifies the listener; when
		// already connected, the listener is called at once on the calling thread. A null listener
		// only triggers the connection.
		if (! iShellProcess.isConnected())
			AsyncTaskUtilities.execute(new ShellProcess.RootShellProcessConnectorTask(iShellProcess, listener));
		else if (listener != null)
			listener.onRootPermissionsGranted(iShellProcess);
	}
	
	public static void onPromoCodeEnterRequired(final Activity activity, final boolean terminate_on_dismiss)  {
		final RegistrationDialog dialog = new RegistrationDialog(activity);
		dialog.setTitle(R.string.registration);
		// Not cancelable, so only the buttons close the dialog.
		if (terminate_on_dismiss) dialog.setCancelable(false);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Account and key are stored first, and the validity check that follows takes
					// no arguments.
					ApplicationPreferences.putString("pro-account", ((RegistrationDialog)dialog).getAccount());
					ApplicationPreferences.putString("pro-key", ((RegistrationDialog)dialog).getKey());
					boolean is_valid_key = Main.getInstance().isRegistrationKeyValid();
					Toast.makeText(activity, is_valid_key ? R.string.registration_key_is_valid : R.string.registration_key_isnt_valid, Toast.LENGTH_LONG).show();
					if (is_valid_key){
						dialog.dismiss();
						// The dialog is dismissed only for a valid key, and only a
						// PreferencesActivity caller is recreated.
						if (activity instanceof PreferencesActivity) activity.recreate();
					}
				}
			});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// With terminate_on_dismiss, cancelling also finishes the calling activity.
					if (terminate_on_dismiss) activity.finish();
				}
			});
		dialog.show();
	}
}
