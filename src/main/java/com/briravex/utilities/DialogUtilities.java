/*
 * Shows a one-button alert dialog or a long toast, and logs each message first. The int overloads
 * treat their arguments as string resource IDs, resolve them, and delegate to the String versions.
 */
package com.briravex.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.widget.Toast;

public class DialogUtilities {
	private static final String LOG_SUBTITLE = DialogUtilities.class.getSimpleName();
	
	public static void alert(Context context, String title, String body, String button, DialogInterface.OnClickListener on_button_clicked_callback) {
		Debug.d(LOG_SUBTITLE, String.format("Showing alert dialog: %s - %s", title, body));
		AlertDialog alert_dialog = new AlertDialog.Builder(context).create();
		alert_dialog.setTitle(title);
		alert_dialog.setMessage(body);
		// The only button is the neutral one, and clicking it runs the given callback.
		alert_dialog.setButton(AlertDialog.BUTTON_NEUTRAL,button,on_button_clicked_callback);
		alert_dialog.show();
	}

	/**
	 * getString throws Resources.NotFoundException for an unknown ID, and it does so before any
	 * dialog is built or logged.
	 */
	public static void alert(Context context, int title, int body, int button, DialogInterface.OnClickListener on_button_clicked_callback) {
		Resources rr = context.getResources();
		alert(context,rr.getString(title),rr.getString(body),rr.getString(button),on_button_clicked_callback);
	}
	
	public static void toast(Context context, String text) {
		Debug.d(LOG_SUBTITLE, String.format("Showing toast message: %s", text));
		// Toast needs a thread with a Looper, which normally means the main thread.
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}
	
	public static void toast(Context context, int text) {
		Resources rr = context.getResources();
		toast(context,rr.getString(text));
	}
}
