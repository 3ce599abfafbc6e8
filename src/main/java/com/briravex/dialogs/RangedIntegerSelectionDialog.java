/*
 * Lets the user pick an integer between a minimum and maximum in fixed steps with a seek bar,
 * showing the chosen value as plain text or through a format string resource. An optional check
 * box, hidden when no title is given, can be set to disable the seek bar and its label while
 * checked. The seek bar's raw progress counts steps from the minimum, and getProgress converts it
 * back to the value.
 */
package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.briravex.toggle3g.R;
import com.briravex.utilities.LogUtilities;

public class RangedIntegerSelectionDialog extends AlertDialog implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
	private CheckBox iCheckBox;
	private SeekBar iSeekBar;
	private TextView iProgressView;
	private View iView;
	private int iMin, iMax, iStepSize;
	private int iValueResource;
	private boolean iDisableSeekBarIfCheckChecked;
	
	private RangedIntegerSelectionDialog(Context context) {
		super(context, Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	/**
	 * All shorter constructors end here. They default value_resource to 0 and step size to 1, and
	 * without a check title the check box stays hidden.
	 */
	public RangedIntegerSelectionDialog(Context context, String title, String subtitle, String check_title, boolean check_checked, boolean disable_seekbar_if_check_checked, int min, int value, int max, int step_size, int value_resource) {
		this(context);
		init(title, subtitle, check_title, check_checked, disable_seekbar_if_check_checked, min, value, max, step_size, value_resource);
		LogUtilities.show(this, "Class created");
	}
	
	public RangedIntegerSelectionDialog(Context context, String title, String subtitle, String check_title, boolean check_checked, boolean disable_seekbar_if_check_checked, int min, int value, int max, int step_size) {
		this(context, title, subtitle, check_title, check_checked, disable_seekbar_if_check_checked, min, value, max, step_size, 0);
	}
	
	public RangedIntegerSelectionDialog(Context context, String title, String subtitle, int min, int value, int max, int step_size, int value_resource) {
		this(context, title, subtitle, null, false, false, min, value, max, step_size, value_resource);
	}
	
	public RangedIntegerSelectionDialog(Context context, String title, String subtitle, int min, int value, int max, int step_size) {
		this(context, title, subtitle, min, value, max, step_size, 0);
	}
	
	public RangedIntegerSelectionDialog(Context context, String title, String subtitle, int min, int value, int max) {
		this(context, title, subtitle, min, value, max, 1);
	}
	
	/**
	 * Protected so a subclass can supply another layout; that layout must contain the check,
	 * subtitle, seekbar and value views that init looks up.
	 */
	protected int getLayout() {
		return R.layout.ranged_integer_selection_dialog;
	}
	
	private void init(String title, String subtitle, String check_title, boolean check_checked, boolean disable_seekbar_if_check_checked, int min, int value, int max, int step_size, int value_resource) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		iView = inflater.inflate(getLayout(), null);
        setTitle(title);
        iValueResource = value_resource;
        iCheckBox = (CheckBox)iView.findViewById(R.id.check);
        iCheckBox.setText(check_title);
        iCheckBox.setChecked(check_checked);
        iCheckBox.setVisibility(check_title == null ? View.GONE : View.VISIBLE);
        iCheckBox.setOnCheckedChangeListener(this);
        ((TextView) iView.findViewById(R.id.subtitle)).setText(subtitle);
        ((TextView) iView.findViewById(R.id.subtitle)).setVisibility(subtitle == null ? View.GONE : View.VISIBLE);
        iDisableSeekBarIfCheckChecked = disable_seekbar_if_check_checked;
        iMin = min;
        iMax = max;
        iStepSize = step_size;
        iSeekBar = (SeekBar) iView.findViewById(R.id.seekbar);
        // Integer division counts whole steps. For example, min 10, max 95 and step 10 give 8
        // steps, so the largest reachable value is 90. A step size of zero throws
        // ArithmeticException here.
        iSeekBar.setMax((iMax-iMin) / iStepSize);
        // The start value is rounded down to a step and clamped into range; with the numbers
        // above, value 47 becomes progress 3 and is shown as 40.
        iSeekBar.setProgress(Math.max(0, Math.min(iSeekBar.getMax(), (value-iMin)/iStepSize)));
        // The seek bar is disabled only when the check box is visible, checked and configured to
        // disable it.
        iSeekBar.setEnabled(iCheckBox.getVisibility() == View.GONE || !iCheckBox.isChecked() || !iDisableSeekBarIfCheckChecked);
        iSeekBar.setOnSeekBarChangeListener(this);
        iProgressView = (TextView) iView.findViewById(R.id.value);
        iProgressView.setEnabled(iSeekBar.isEnabled());
        // Fills the value label once, because the progress was set before the listener was
        // attached.
        RangedIntegerSelectionDialog.this.onProgressChanged(iSeekBar, iSeekBar.getProgress(), false);
        setView(iView);
	}
	
	protected View getView() {
		return iView;
	}
	
	@Override
	public void onProgressChanged(SeekBar seekbar, int progress, boolean from_user) {
		int value = iMin+iStepSize*progress;
		// A value_resource of 0 shows the bare number; otherwise the value is passed as the format
		// argument.
		iProgressView.setText(iValueResource == 0 ? Integer.toString(value) : getContext().getString(iValueResource, Integer.valueOf(value)));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekbar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekbar) {
	}

	@Override
	public void onCheckedChanged(CompoundButton checkbox, boolean is_checked) {
		// Without the disable flag the check box is an independent option that callers read
		// through isChecked.
		if (iDisableSeekBarIfCheckChecked) {
			iSeekBar.setEnabled(!is_checked);
			iProgressView.setEnabled(!is_checked);
		}
	}
	
	/**
	 * Returns the selected value, not the raw seek bar position.
	 */
	public int getProgress() {
		return iMin+iSeekBar.getProgress()*iStepSize;
	}

	public boolean isChecked() {
		return iCheckBox.isChecked();
	}
	
}
