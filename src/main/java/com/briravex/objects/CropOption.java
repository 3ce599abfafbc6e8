package com.briravex.objects;

import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * One app that can crop an image, as listed by ImageSelectionDialog.
 */
public class CropOption {
	public CharSequence title;
	public Drawable icon;
	public Intent appIntent;
}
