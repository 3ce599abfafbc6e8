package com.briravex.utilities;

import android.content.Context;
import android.os.Build;

public class ColorUtilities {
	@SuppressWarnings("deprecation")
	public static int getColorFromResource(Context context, int color_id) {
		// Context.getColor exists from API 23; older releases read it from the resources.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return context.getColor(color_id);
		else return context.getResources().getColor(color_id);
	}
}
