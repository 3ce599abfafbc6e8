/*
 * Adapts a list of crop options into dialog rows, inflating a crop_selector layout per row and
 * filling its icon and name from the option at that position, read from the list reference handed
 * to the constructor.
 */
package com.briravex.objects;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.briravex.toggle3g.R;

import java.util.ArrayList;

public class CropOptionAdapter extends ArrayAdapter<CropOption> {
    private ArrayList<CropOption> iOptions;
    private LayoutInflater iInflater;

    public CropOptionAdapter(Context context, ArrayList<CropOption> options) {
        super(context, R.layout.crop_selector, options);
        iOptions = options;
        iInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup group) {
    	// A recycled row is refilled in place; only a null convertView causes a new inflation,
    	// done without a parent.
    	if (convertView == null) convertView = iInflater.inflate(R.layout.crop_selector, null);
    	CropOption item = iOptions.get(position);
    	if (item != null) {
    		((ImageView) convertView.findViewById(R.id.crop_icon)).setImageDrawable(item.icon);
    		((TextView) convertView.findViewById(R.id.crop_name)).setText(item.title);
    	}
        else convertView = null;
        return convertView;
    }
}
