/*
 * Configuration screen for a single widget id. Choices stay in memory until Save. Saving writes
 * the per-widget style and label flag, plus both bitmaps for the custom style. It then asks Widget
 * to redraw that widget and returns RESULT_OK with the id. The custom style needs the
 * "features_unlocked" flag. Choosing it enables two image preferences, each of which opens a
 * shared ImageSelectionDialog. The confirmed bitmap lands in the slot recorded in iActiveImage,
 * and Save stays disabled until the custom style has both images.
 */
package com.briravex.toggle3g;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;

import com.briravex.objects.IconListPreference;
import com.briravex.objects.ImageSelectionDialog;
import com.briravex.utilities.Debug;
import com.briravex.utilities.DialogUtilities;

public class WidgetPreferences extends PreferenceActivity implements View.OnClickListener,
																   Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener,
																   ImageSelectionDialog.ImageSelectionDialogEnded  {
	private static final String LOG_SUBTITLE = "WidgetPreferences";
	
	private static final String ENABLED_IMAGE_TITLE = "enabled_image";
	private static final String DISABLED_IMAGE_TITLE = "disabled_image";

	private static final int ENABLED_IMAGE = 1;
	private static final int DISABLED_IMAGE = 2;

	/**
	 * Set once in onCreate from the launching intent; all saved preferences and the redraw use it.
	 */
	private int iWidgetId;
	private IconListPreference iIconsStylePreference;
	private Preference iEnabledImagePreference, iDisabledImagePreference;
	private CheckBoxPreference iHideWidgetLabel;
	private Button iButtonAccept, iButtonCancel;
	/**
	 * Holds ENABLED_IMAGE or DISABLED_IMAGE; it is set before each dialog opens and read when a
	 * bitmap is confirmed.
	 */
	private int iActiveImage;
	/**
	 * Created on first use and reused; it also receives the camera, file and crop activity
	 * results.
	 */
	private ImageSelectionDialog iDialog;
	/**
	 * Held only in memory; they reach storage only through the Save button with the custom style
	 * selected.
	 */
	private Bitmap iEnabledImage, iDisabledImage;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancelled is the default result, so leaving by Back, by Cancel or on an invalid id
        // reports that configuration did not finish.
        setResult(RESULT_CANCELED);
        // An invalid id means no widget to configure, so the screen closes.
        if ((iWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,AppWidgetManager.INVALID_APPWIDGET_ID)) != AppWidgetManager.INVALID_APPWIDGET_ID) {
        	iEnabledImage = iDisabledImage = null;
        	iDialog = null;
            addPreferencesFromResource(R.xml.widget_preferences);
            iIconsStylePreference = (IconListPreference) findPreference("icons_style");
            iIconsStylePreference.setOnPreferenceChangeListener(this);
            iEnabledImagePreference = findPreference(ENABLED_IMAGE_TITLE);
            iEnabledImagePreference.setOnPreferenceClickListener(this);
            iDisabledImagePreference = findPreference(DISABLED_IMAGE_TITLE);
            iDisabledImagePreference.setOnPreferenceClickListener(this);
            iHideWidgetLabel = (CheckBoxPreference) findPreference("hide_label");
            setContentView(R.layout.widget_preferences);
            iButtonAccept = (Button) findViewById(R.id.button_save);
            iButtonAccept.setOnClickListener(this);
            iButtonCancel = (Button) findViewById(R.id.button_cancel);
            iButtonCancel.setOnClickListener(this);
            // Calling the change listener by hand with the current value sets up the image
            // preferences' enabled state, the style summary and the Save button.
            onPreferenceChange(iIconsStylePreference, iIconsStylePreference.getValue());
            LicenseAnswerReceiver.tryUnlockFeatures(this);
            Debug.d(LOG_SUBTITLE, "class created");
    	} else {
            Debug.d(LOG_SUBTITLE, "Received a invalid widget identifier");
    		finish();
    	}
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        Debug.d(LOG_SUBTITLE, "class destroyed");
    }

    @Override
	public void onClick(View v) {
		// Any other click, namely Cancel, finishes with the cancelled result set in onCreate.
		if (v.getId()==R.id.button_save) {
			Intent intent = new Intent();
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, iWidgetId);
			// Bitmaps are written only for the custom style; for the other styles only the style
			// and label flag are kept.
			if (iIconsStylePreference.getValue().equals("preview_custom")) {
				Debug.d(LOG_SUBTITLE, "Storing widget bitmaps");
				PreferenceKeys.setWidgetImage(this, iWidgetId, true, iEnabledImage);
				PreferenceKeys.setWidgetImage(this, iWidgetId, false, iDisabledImage);
	    		Debug.d(LOG_SUBTITLE, "Widget bitmaps stored");
			}
			PreferenceKeys.setWidgetPreference(this, iWidgetId, "icons_style", iIconsStylePreference.getValue());
			PreferenceKeys.setWidgetPreference(this, iWidgetId, "hide_label", Boolean.toString(iHideWidgetLabel.isChecked()));
			// The preferences are written before this broadcast, so the redraw reads the new style
			// and label flag.
			Widget.updateWidget(this, iWidgetId);
			setResult(RESULT_OK, intent);
		}
		finish();
	}
    
    /**
     * The two string arrays are parallel: the entry at the index whose value matches becomes the
     * summary. With no match the summary stays as it was, and the buttons are still updated.
     */
    private void setStylePreferenceSummary(String value) {
	    Resources resources = getResources();
    	String[] entries = resources.getStringArray(R.array.icons_style_entries);
    	String[] values = resources.getStringArray(R.array.icons_style_values);
		for (int i=0; i<values.length; i++) {
			if (values[i].equals(value)) iIconsStylePreference.setSummary(entries[i]);
		}
		setButtonsState(value);
    }
    
    /**
     * For example, the custom style with only the enabled image chosen disables Save; any other
     * style enables it.
     */
    private void setButtonsState(String value) {
    	boolean enable_accept_button = true;
    	Debug.d(LOG_SUBTITLE, "Widget style icons is: "+value);
    	if (value.equals("preview_custom")) {
    		Debug.d(LOG_SUBTITLE, String.format("Enabled state image %s set",(iEnabledImage == null ? "isn't" : "is")));
    		Debug.d(LOG_SUBTITLE, String.format("Disabled state image %s set",(iDisabledImage == null ? "isn't" : "is")));
    		if (iEnabledImage == null || iDisabledImage == null) enable_accept_button = false;
    	}
		Debug.d(LOG_SUBTITLE, "Widget accept button is: "+enable_accept_button);
    	iButtonAccept.setEnabled(enable_accept_button);
    }
    
    private void showGetImageDialog(int image) {
    	iActiveImage = image;
    	if (iDialog == null) iDialog = new ImageSelectionDialog(this, this);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Asks for 72 dp converted to pixels per axis. On a screen with 320 dpi horizontally that
		// gives round(72 * 320 / 160) = 144 px. The physical xdpi and ydpi are used, so width and
		// height can differ slightly.
		iDialog.show (Math.round(72f * metrics.xdpi / 160f),Math.round(72f * metrics.ydpi / 160f));
    }
    
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
        Debug.d(LOG_SUBTITLE, String.format("Preference identified by '%s' has new value: %s",preference.getKey(),newValue.toString()));
        boolean result = true;
		if (preference.getKey().equals("icons_style")) {
			if (newValue.equals("preview_custom")) {
        		// The unlock flag is read from the shared preferences and counts as locked when
        		// absent.
        		if (PreferenceKeys.getPreferences(this).getBoolean("features_unlocked", false)) {
    				iEnabledImagePreference.setEnabled(true);
    				iDisabledImagePreference.setEnabled(true);
        		} else {
        			DialogUtilities.alert(this, R.string.error_title, R.string.feature_not_available_until_donate, R.string.button_accept, null);
        			result = false;
        		}
        	} else {
    			iEnabledImagePreference.setEnabled(false);
    			iDisabledImagePreference.setEnabled(false);
        	}
			// Only accepted changes update the summary and Save button state.
			if (result == true) setStylePreferenceSummary(newValue.toString());
		}
        Debug.d(LOG_SUBTITLE, String.format("Preference update value %s allowed",(result ? "is" : "isn't")));
		return result;
	}

	@Override
	public void OnImageSelectionDialogConfirmed(Bitmap image) {
		// Any other value, such as the initial 0 before any dialog was opened, stores nothing.
		switch (iActiveImage) {
		case ENABLED_IMAGE:
			iEnabledImage = image;
			break;
		case DISABLED_IMAGE:
			iDisabledImage = image;
			break;
		}
		// Rechecking here lets the second chosen image enable Save.
		setButtonsState(iIconsStylePreference.getValue());
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (preference.getKey().equals(ENABLED_IMAGE_TITLE)) {
			showGetImageDialog(ENABLED_IMAGE);
			return (true);
		} else if (preference.getKey().equals(DISABLED_IMAGE_TITLE)) {
			showGetImageDialog(DISABLED_IMAGE);
			return (true);
		} else return (false);
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only the image dialog's request codes are passed to it; other results are ignored.
    	if (requestCode == ImageSelectionDialog.PICK_FROM_CAMERA || requestCode == ImageSelectionDialog.PICK_FROM_FILE || requestCode == ImageSelectionDialog.CROP_FROM_CAMERA)
    		iDialog.onActivityResult(requestCode, resultCode, data);
    }
}
