/*
 * A dialog in which the user picks an account from a spinner and types a key, with the positive
 * button enabled only while the key field is non-empty. init builds the view, fills the spinner
 * from Main's available accounts and registers the dialog as its own text and selection listener.
 * Callers read the choice through getAccount and getKey. setButton must be called before show,
 * because show takes over the positive button's click handling and forwards clicks to the listener
 * stored by setButton.
 */
package com.briravex.toggle3g;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.briravex.utilities.EnhancedSpinnerAdapter;
import com.briravex.utilities.LogUtilities;

public class RegistrationDialog extends AlertDialog implements TextWatcher, AdapterView.OnItemSelectedListener, View.OnClickListener {
	
	private Spinner iSpinner;
	private String[] iAccounts;
	private EditText iEditText;
	private DialogInterface.OnClickListener iButtonPositiveListener = null;
	
	public RegistrationDialog(Context context) {
		// Before Lollipop the Holo light dialog theme is used with a transparent window
		// background; newer versions use the app's own dialog theme.
		super(context, (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        init();
        LogUtilities.show(this, "Class created");
	}
	
	@SuppressLint("InflateParams")
	public void init() {
		View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.registration_dialog, null, false);
		// The same array backs both the spinner adapter and getAccount, so spinner positions index
		// it directly.
		iAccounts = Main.getInstance().getRegistrationAvailableAccounts();
		iSpinner = (Spinner) view.findViewById(R.id.spinner);
		iSpinner.setAdapter(new EnhancedSpinnerAdapter(getContext(), iAccounts));
		iSpinner.setOnItemSelectedListener(this);
		iEditText = (EditText) view.findViewById(R.id.text);
		iEditText.addTextChangedListener(this);
		setView(view);
	}
	
	public String getAccount() {
		// With no accounts the spinner has no items, so null is returned instead of indexing an
		// empty array.
		return ((iAccounts.length > 0) ? iAccounts[iSpinner.getSelectedItemPosition()] : null);
	}
	
	public String getKey() {
		return iEditText.getText().toString();
	}
	
	@Override
	public void show() {
		super.show();
		// Replacing the button's click handler after show keeps the dialog from closing on its
		// own, so the stored listener must dismiss it when it is done.
		getButton(BUTTON_POSITIVE).setOnClickListener(this);
		// Sets the button's initial state, so an empty key field starts with the button disabled.
		onIntroducedDataChanged();
		iEditText.requestFocus();
		((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
	
	@Override
	public void dismiss() {
		try {
			((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			} finally {
				super.dismiss();
			}
	}

	public void setButton(int id, String label, DialogInterface.OnClickListener listener) {
		// The positive listener is kept here because show routes positive clicks through onClick
		// instead of the framework handler.
		if (id == DialogInterface.BUTTON_POSITIVE) iButtonPositiveListener = listener;
		super.setButton(id, label, listener);
	}

	@Override
	public void onClick(View view) {
		// With no positive listener, a click only closes the dialog.
		if (iButtonPositiveListener != null) iButtonPositiveListener.onClick(this, BUTTON_POSITIVE);
		else dismiss();
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		// Nothing done
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// Nothing done
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		onIntroducedDataChanged();
	}

	private void onIntroducedDataChanged() {
		// Only the key text decides; the account choice never disables the button.
		boolean enable = (iEditText.getText().toString().length() != 0);
		getButton(BUTTON_POSITIVE).setEnabled(enable);
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		onIntroducedDataChanged();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Nothing done
	}
}
