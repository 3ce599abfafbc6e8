package com.briravex.objects;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.briravex.toggle3g.R;

/**
 * A list preference whose dialog shows each entry with its icon, given as the entryIcons array.
 * Picking an entry sets the value when the change listener accepts it.
 */
public class IconListPreference extends ListPreference {
	private int[] iIcons;

	public IconListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.IconListPreference);
		TypedArray icons = context.getResources().obtainTypedArray(attributes.getResourceId(R.styleable.IconListPreference_entryIcons, 0));
		iIcons = new int[icons.length()];
		for (int i = 0; i < iIcons.length; i++) iIcons[i] = icons.getResourceId(i, 0);
		icons.recycle();
		attributes.recycle();
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		builder.setAdapter(new IconListAdapter(getContext(), getEntries(), iIcons, findIndexOfValue(getValue())), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String value = getEntryValues()[which].toString();
				if (callChangeListener(value)) setValue(value);
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(null, null);
	}
}
