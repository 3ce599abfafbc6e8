/*
 * Shows a text message in a themed dialog, with an optional check box whose state callers read
 * after the dialog closes. The constructors decide whether the check box is visible, and a hidden
 * check box always reads as unchecked.
 */
package com.briravex.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.briravex.toggle3g.R;

public class ShowMessageDialog extends AlertDialog {
	private TextView iTextView;
	private CheckBox iCheckBox;
	/**
	 * A public marker for callers that starts at 0; nothing in the dialog reads it.
	 */
	public int tag;
	
	private ShowMessageDialog(Context context) {
		super(context, Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        tag = 0;
	}

	public ShowMessageDialog(Context context, String description, boolean checkbox_checked) {
		this(context);
		// This overload always shows the check box, while the one-argument form hides it.
		init(description, true, checkbox_checked);
	}
	
	public ShowMessageDialog(Context context, String description) {
		this(context);
		init(description, false, false);
	}
	
	public ShowMessageDialog(Context context, String description, boolean checkbox_visible, boolean checkbox_checked) {
		this(context);
		init(description, checkbox_visible, checkbox_checked);
	}
	
	@SuppressLint("InflateParams")
	public void init(String description, boolean checkbox_visible, boolean checkbox_checked) {
		View layout = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.show_message_dialog, null, false);
		iTextView = (TextView) layout.findViewById(R.id.description);
		iTextView.setText(description);
		iCheckBox = (CheckBox) layout.findViewById(R.id.checkbox);
		iCheckBox.setVisibility(checkbox_visible ? View.VISIBLE : View.GONE);
		iCheckBox.setChecked(checkbox_checked);
        setView(layout);
	}
	
	public boolean isCheckChecked() {
		// Visibility is checked first, so a hidden box reports false even if it was set checked.
		return (iCheckBox.getVisibility() == View.VISIBLE ? iCheckBox.isChecked() : false);
	}
	
	public boolean isNotShowAnymoreChecked() {
		return isCheckChecked();
	}
	
	public void setCheckText(String text) {
		iCheckBox.setText(text);
	}
	
	public void setCheckText(int resource_id) {
		// Takes a string resource id rather than literal text.
		iCheckBox.setText(resource_id);
	}
	
	public void setText(String text) {
		iTextView.setText(text);
	}
	
}
