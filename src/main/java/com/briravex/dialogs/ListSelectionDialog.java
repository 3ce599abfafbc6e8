/*
 * Presents description/value pairs in a dialog and lets the user pick any number of them with
 * check boxes or a single one with radio buttons. The constructor overloads choose the mode: a
 * collection of preselected values means multi-select, and a single selected string means
 * single-select. The inner adapter keeps each row's checked state in its item objects and rebinds
 * the row widgets from them. After each change it enables the positive button only while something
 * is checked. Callers read the result with getSelection or getSelected.
 */
package com.briravex.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.briravex.toggle3g.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListSelectionDialog extends AlertDialog {
	
    private ListViewAdapter iAdapter;
	
	private ListSelectionDialog(Context context) {
		super(context, Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public ListSelectionDialog(Context context, String title, List <String> descriptions, List <String> values, List <String> selection) {
		this(context);
		init(title, descriptions, values, true, selection);
	}
	
	public ListSelectionDialog(Context context, String title, List <String> descriptions, List <String> values, String selected) {
		this(context);
		// Wrapping the single value lets init use the same contains check as multi-select mode;
		// every item whose value equals it starts checked.
		init(title, descriptions, values, false, Arrays.asList(selected));
	}
	
	public ListSelectionDialog(Context context, String title, String[] descriptions, String[] values, String[] selection) {
		this(context, title, Arrays.asList(descriptions), Arrays.asList(values), Arrays.asList(selection));
	}
	
	public ListSelectionDialog(Context context, String title, String[] descriptions, String[] values, String selection) {
		this(context, title, Arrays.asList(descriptions), Arrays.asList(values), selection);
	}
	
	@SuppressLint("InflateParams")
	private void init(String title, List <String> descriptions, List <String> values, boolean is_multiselect, List <String> selection) {
		View layout = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_selection_dialog, null);
        setTitle(title);
        iAdapter = new ListViewAdapter(getContext(), is_multiselect);
        // Items are paired by index and the loop is bounded by values, so descriptions needs at
        // least as many entries. Each item starts checked when its value appears in selection.
        for(int i=0;i<values.size();i++) iAdapter.add(new ListViewItem(descriptions.get(i), values.get(i), selection.contains(values.get(i))));
        ((ListView) layout.findViewById(R.id.list)).setAdapter(iAdapter);
        setView(layout);
	}
	
	private void onSelectionChange() {
		// Runs after every check change, so an empty selection cannot be confirmed with the
		// positive button.
		getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(iAdapter.checkExists());
	}
	
	public List <String> getSelection() {
		return iAdapter.getSelection();
	}
	
	public String getSelected() {
		List <String> selection = getSelection();
		// When nothing is checked the first item's value is returned, so the list must hold at
		// least one item.
		return (selection.isEmpty() ? iAdapter.getItem(0).getValue() : selection.get(0));
	}
	
    /**
     * Acts as the click listener for every row and the checked-change listener for every check box
     * and radio. The row position stored in each widget's tag tells the handlers which item to
     * change.
     */
    private class ListViewAdapter extends ArrayAdapter <ListViewItem> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    	private final boolean iMultiSelect;
    	
        ListViewAdapter(Context context, boolean accept_multi_select) {
            super(context, 0, new ArrayList<ListViewItem>());
            iMultiSelect = accept_multi_select;
        }
        
    	@SuppressLint("InflateParams")
		private View getMultiSelectView(int position, View convert_view, ViewGroup parent) {
    		ListViewItem item = getItem(position);
        	if (convert_view == null) {
                convert_view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_selection_dialog_item, null);
            }
            ((TextView) convert_view.findViewById(R.id.description)).setText(item.getDescription());
            // One row layout serves both modes: here the radio is hidden and the check box shown,
            // the reverse of getSingleSelectView.
            convert_view.findViewById(R.id.radio).setVisibility(View.GONE);
            CheckBox check = (CheckBox) convert_view.findViewById(R.id.check);
            check.setVisibility(View.VISIBLE);
            // The listener is detached while the recycled widget is set to this item's state.
            // Otherwise setChecked could fire onCheckedChanged while the tag still holds the old
            // row's position and write into the wrong item.
            check.setOnCheckedChangeListener(null);
            check.setChecked(item.isChecked());
            check.setOnCheckedChangeListener(this);
            // Both the widget and the row carry the position, because clicks on either reach
            // onClick or onCheckedChanged with only the view.
            check.setTag(Integer.valueOf(position));
            convert_view.setTag(Integer.valueOf(position));
            convert_view.setOnClickListener(this);
            return convert_view;
    	}
        
    	@SuppressLint("InflateParams")
		private View getSingleSelectView(int position, View convert_view, ViewGroup parent) {
    		ListViewItem item = getItem(position);
        	if (convert_view == null) {
                convert_view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_selection_dialog_item, null);
            }
            ((TextView) convert_view.findViewById(R.id.description)).setText(item.getDescription());
            convert_view.findViewById(R.id.check).setVisibility(View.GONE);
            RadioButton radio = (RadioButton) convert_view.findViewById(R.id.radio);
            radio.setVisibility(View.VISIBLE);
            radio.setOnCheckedChangeListener(null);
            radio.setChecked(item.isChecked());
            radio.setOnCheckedChangeListener(this);
            radio.setTag(Integer.valueOf(position));
            convert_view.setTag(Integer.valueOf(position));
            convert_view.setOnClickListener(this);
            return convert_view;
    	}
        
        public View getView(int position, View convert_view, ViewGroup parent) {
        	return (iMultiSelect ? getMultiSelectView(position, convert_view, parent) : getSingleSelectView(position, convert_view, parent));
		}
        
		public void onCheckedChanged(CompoundButton button_view, boolean is_checked) {
			// In single mode a newly checked radio goes through onClick, which clears the previous
			// choice. Unchecks and multi-select changes are written straight to the item, and the
			// positive button follows them.
			if (iMultiSelect || !is_checked) {
				getItem(((Integer) button_view.getTag()).intValue()).setChecked(is_checked);
				onSelectionChange();
			} else onClick(button_view);
		}

		public void onClick(View view) {
			ListViewItem item = getItem(((Integer) view.getTag()).intValue());
			// In single mode, clicking the item that is already checked changes nothing, so
			// clicking the current choice does not clear it.
			if (iMultiSelect || item.isChecked()) {
				if (iMultiSelect) { 
					item.swapChecked();
					onSelectionChange();
					notifyDataSetChanged();
				}
			} else {
				// Clears the first checked item found before checking the clicked one. For
				// example, with A checked, clicking B leaves only B checked, and
				// notifyDataSetChanged redraws the radios to match.
				for(int i=0;i<getCount();i++) {
					ListViewItem checked_item = getItem(i);
					if (checked_item.isChecked()) {
						checked_item.swapChecked();
						break;
					}
				}
				item.swapChecked();
				onSelectionChange();
				notifyDataSetChanged();
			}
		}
		
		/**
		 * Returns the values of checked items in list order, or an empty list when none is
		 * checked.
		 */
		public List <String> getSelection() {
			List <String> selection = new ArrayList <String> ();
			for(int i=0;i<getCount();i++) {
				ListViewItem checked_item = getItem(i);
				if (checked_item.isChecked()) selection.add(checked_item.getValue());
			}
			return selection;
		}
		
		public boolean checkExists() {
			for(int i=0;i<getCount();i++) {
				ListViewItem checked_item = getItem(i);
				if (checked_item.isChecked()) return true;
			}
			return false;
		}
    }
    
    /**
     * Model for one row. iChecked is its only mutable field and holds the state that rows are
     * rebound from, so toggles survive view recycling.
     */
    private class ListViewItem {
    	private final String iDescription, iValue;
    	private boolean iChecked;
    	
    	ListViewItem(String description, String value, boolean checked) {
    		iDescription = description;
    		iValue = value;
    		iChecked = checked;
		}
    	
    	public String getDescription() {
    		return iDescription;
    	}
    	
    	public String getValue() {
			return iValue;
		}
    	
    	public boolean isChecked() {
			return iChecked;
		}
    	
    	public void setChecked(boolean checked) {
			iChecked = checked;
		}
    	
    	public void swapChecked() {
    		iChecked = !iChecked;
    	}
    }
    
}
