/*
 * Supplies a fixed list of labelled icons for a single-choice list, showing the row at the given
 * position as checked. Labels and icons are parallel arrays matched by index. Neither the arrays
 * nor the checked position change after construction, so the adapter reports one view type and
 * stable ids equal to positions, and ignores data-set observers.
 */
package com.briravex.objects;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.briravex.toggle3g.R;

public class IconListAdapter implements ListAdapter {
	private CharSequence[] iLabels;
	private int[] iIcons;
	private int iCheckedPosition;
	private LayoutInflater iInflater;
	
	public IconListAdapter(Context context, CharSequence[] labels, int[] icons, int checked_position) {
		// Rejects null arrays or arrays of different lengths, so every position below getCount has
		// both a label and an icon; the checked position is not range-checked, and a value outside
		// 0..length-1 leaves no row checked.
		if((labels == null) || (icons == null) || (labels.length != icons.length)) throw new IllegalArgumentException();
		iLabels = labels;
		iIcons = icons;
		iCheckedPosition = checked_position;
		iInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override public boolean areAllItemsEnabled() { return(true); }

	@Override public boolean isEnabled(int position) { return(true); }

	@Override public int getCount() { return(iLabels.length); }

	@Override public Object getItem(int position) { return(iLabels[position]); }

	@Override public long getItemId(int position) { return(position); }

	@Override public int getItemViewType(int position) { return(0); }

	@Override public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout linear_layout = (LinearLayout) convertView;
		// A recycled row is reused when given; the cast relies on it having come from this
		// adapter, which holds with a single view type.
		if (linear_layout == null) linear_layout = (LinearLayout) iInflater.inflate(R.layout.icons_list_entry, null);
		ImageView image_view = (ImageView) linear_layout.findViewById(R.id.icon);
		image_view.setImageResource(iIcons[position]);
		CheckedTextView checked_text_view = (CheckedTextView) linear_layout.findViewById(R.id.iconlabel);
		checked_text_view.setText(iLabels[position]);
		// The check state is set on every bind so a recycled row never keeps the mark of the row
		// it showed before.
		checked_text_view.setChecked(position == iCheckedPosition);
		return(linear_layout);
	}

	@Override public int getViewTypeCount() { return(1); }

	@Override public boolean hasStableIds() { return(true); }

	@Override public boolean isEmpty() { return(iLabels.length == 0); }

	@Override public void registerDataSetObserver(DataSetObserver observer) { }

	@Override public void unregisterDataSetObserver(DataSetObserver observer) { }
}
