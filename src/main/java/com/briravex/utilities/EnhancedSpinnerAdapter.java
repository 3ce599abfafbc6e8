/*
 * Presents id-to-text entries held in a SparseArray to a Spinner: a position is an index into the
 * array and an id is its key. Items are seeded from a sparse array, a list or an array, and each
 * later addition notifies the registered DataSetObservers. Both the closed view and the drop-down
 * view inflate a fresh layout on each call and shorten the text to different lengths.
 */
package com.briravex.utilities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.briravex.toggle3g.R;

import java.util.ArrayList;
import java.util.List;

public class EnhancedSpinnerAdapter implements SpinnerAdapter {
	public static final int NO_ITEM = -1;
	
	private static final int MAX_SHORT_TITLE_LENGTH = 25;
	private static final int MAX_DROP_DOWN_TITLE_LENGTH = 40;
	
	private List<DataSetObserver> iObservers;
	/**
	 * SparseArray keeps keys ascending, so positions follow id order, not insertion order. For
	 * example, adding id 5 and then id 2 puts id 2 at position 0.
	 */
	private SparseArray<String> iItems;
	private Context iContext;
	
	EnhancedSpinnerAdapter(Context context) {
		this(context, (SparseArray<String>) null);
	}
	
	public EnhancedSpinnerAdapter(Context context, SparseArray<String> items) {
		iContext = context;
		iItems = new SparseArray<String>();
		if (items != null)
			for (int i = 0;i < items.size();i += 1)
				iItems.put(items.keyAt(i), items.valueAt(i));
		iObservers = new ArrayList<DataSetObserver>();
	}
	
	public EnhancedSpinnerAdapter(Context context, List<String> items) {
		this(context);
		if (items != null)
			for (int i = 0;i < items.size();i += 1)
				iItems.put(i, items.get(i));
	}
	
	public EnhancedSpinnerAdapter(Context context, String[] items) {
		this(context);
		if (items != null)
			for (int i = 0;i < items.length;i += 1)
				iItems.put(i, items[i]);
	}
	
	/**
	 * Putting an existing id replaces its text without growing the list. The returned size minus
	 * one is the new item's position only when its id is above all existing keys.
	 */
	public int addItem (int id, String text) {
		iItems.put(id, text);
		notifyDataSetChanged();
		return iItems.size()-1;
	}
	
	/**
	 * Uses the current count as the id. With ids 0 and 5 stored, the new item gets id 2 and lands
	 * between them.
	 */
	public void addItem (String text) {
		addItem(iItems.size(), text);
	}

	public int getCount() { return iItems.size(); }

	public Object getItem(int index) { return iItems.valueAt(index); }

	public long getItemId(int index) { return iItems.keyAt(index); }
	
	/**
	 * Linear scan over keys. Returns -1, the value of NO_ITEM, when the id is absent.
	 */
	public int getItemIndex(long id) {
		for (int i = 0;i < iItems.size();i += 1)
			if (iItems.keyAt(i) == id) return i;
		return -1;
	}

	/**
	 * Returns the position of the first equal text, or -1.
	 */
	public int getItemIndex(String value) {
		for (int i = 0;i < iItems.size();i += 1)
			if (iItems.valueAt(i).equals(value)) return i;
		return -1;
	}

	public int getItemViewType(int position) {
		return android.R.layout.simple_spinner_item;
	}

	@SuppressLint("ViewHolder")
	public View getView(int index, View recycled_view, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View spinner_item = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
		TextView label = (TextView) spinner_item.findViewById(android.R.id.text1);
		label.setText(StringUtilities.reduce((String) getItem(index),MAX_SHORT_TITLE_LENGTH));
		return spinner_item;
	}	
	
	public int getViewTypeCount() { return 1; }	
	
	public boolean hasStableIds() { return false; }	

	public boolean isEmpty() { return (getCount() == 0); }	

	/**
	 * Skips null and already registered observers.
	 */
	public void registerDataSetObserver(DataSetObserver observer) {
		synchronized (iObservers) {
			if (observer != null && ! iObservers.contains(observer))
				iObservers.add(observer);
		}
	}	

	public void unregisterDataSetObserver(DataSetObserver observer) {
		synchronized (iObservers) {
			if (observer != null)
				iObservers.remove(observer);
		}
	}

	/**
	 * Holding the lock keeps registration from changing the list during iteration.
	 */
	public void notifyDataSetChanged() {
		synchronized (iObservers) {
			for (DataSetObserver observer : iObservers)
				observer.onChanged();
		}
	}

	/**
	 * Uses the app's own drop-down layout and allows 40 characters.
	 */
	public View getDropDownView(int position, View recycled_view, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View spinner_drop_down_item = inflater.inflate(R.layout.simple_spinner_dropdown_item, parent, false);
		TextView label = (TextView) spinner_drop_down_item.findViewById(android.R.id.text1);
		label.setText(StringUtilities.reduce((String) getItem(position),MAX_DROP_DOWN_TITLE_LENGTH));
		return spinner_drop_down_item;
	}

	/**
	 * Lists ids in position order.
	 */
	public List<Integer> getIdentifiers() {
		List<Integer> identifiers = new ArrayList<Integer>();
		for (int i = 0;i < iItems.size();i += 1)
			identifiers.add(iItems.keyAt(i));
		return identifiers;
	}

	public List<String> getValues() {
		List<String> values = new ArrayList<String>();
		for (int i = 0;i < iItems.size();i += 1)
			values.add(iItems.valueAt(i));
		return values;
	}
}
