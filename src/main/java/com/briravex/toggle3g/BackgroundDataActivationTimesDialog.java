package com.briravex.toggle3g;

import android.app.Activity;
import android.widget.SeekBar;
import android.widget.TextView;

import com.briravex.dialogs.RangedIntegerSelectionDialog;

/**
 * Edits the periodic activation of mobile data while the screen is off: the checkbox turns it on or
 * off, the first bar sets the minutes between activations and the second one the seconds that
 * each one lasts.
 */
public class BackgroundDataActivationTimesDialog extends RangedIntegerSelectionDialog {
	private static final String ENABLED_KEY = "enable-mobile-data-each-time-when-screen-off";
	private static final String TIME_KEY = "enable-mobile-data-each-time-when-screen-off-time";
	private static final String DURATION_KEY = "enable-mobile-data-each-time-when-screen-off-duration";

	private static final int MIN_TIME = 1, MAX_TIME = 60;
	private static final int MIN_DURATION = 10, MAX_DURATION = 300, DURATION_STEP = 10;

	private SeekBar iDurationSeekBar;
	private TextView iDurationView;

	public BackgroundDataActivationTimesDialog(Activity activity) {
		super(activity, activity.getString(R.string.enable_mobile_data_each_time_when_screen_off), null,
				activity.getString(R.string.enable_mobile_data_each_time_when_screen_off_enabled),
				ApplicationPreferences.getBoolean(ENABLED_KEY, ApplicationPreferences.ENABLE_MOBILE_DATA_EACH_TIME_WHEN_SCREEN_OFF_DEFAULT), false,
				MIN_TIME, ApplicationPreferences.getInteger(TIME_KEY, ApplicationPreferences.ENABLE_MOBILE_DATA_EACH_TIME_WHEN_SCREEN_OFF_TIME_DEFAULT), MAX_TIME, 1,
				R.string.enable_mobile_data_each_time_when_screen_off_time_value);
		iDurationView = (TextView) getView().findViewById(R.id.duration_value);
		iDurationSeekBar = (SeekBar) getView().findViewById(R.id.duration_seekbar);
		iDurationSeekBar.setMax((MAX_DURATION - MIN_DURATION) / DURATION_STEP);
		// Snapped down to a step and clamped into range, as the base class does with its value.
		int duration = ApplicationPreferences.getInteger(DURATION_KEY, ApplicationPreferences.ENABLE_MOBILE_DATA_EACH_TIME_WHEN_SCREEN_OFF_DURATION_DEFAULT);
		iDurationSeekBar.setProgress(Math.max(0, Math.min(iDurationSeekBar.getMax(), (duration - MIN_DURATION) / DURATION_STEP)));
		iDurationSeekBar.setOnSeekBarChangeListener(this);
		onProgressChanged(iDurationSeekBar, iDurationSeekBar.getProgress(), false);
	}

	@Override
	protected int getLayout() {
		return R.layout.background_data_activation_times_dialog;
	}

	@Override
	public void onProgressChanged(SeekBar seekbar, int progress, boolean from_user) {
		// The base class fills its own bar's label, also while its constructor runs, before the
		// duration bar exists.
		if ((seekbar != null) && (seekbar == iDurationSeekBar)) iDurationView.setText(getContext().getString(R.string.enable_mobile_data_each_time_when_screen_off_duration_value, getDuration()));
		else super.onProgressChanged(seekbar, progress, from_user);
	}

	public int getDuration() {
		return MIN_DURATION + iDurationSeekBar.getProgress() * DURATION_STEP;
	}

	public void save() {
		ApplicationPreferences.putInteger(TIME_KEY, getProgress());
		ApplicationPreferences.putInteger(DURATION_KEY, getDuration());
		ApplicationPreferences.putBoolean(ENABLED_KEY, isChecked());
	}
}
