/*
 * Loads a bitmap from a content or file URI or a file path, writes a bitmap as a PNG file, and
 * deletes a file. Each caught exception is logged through Debug and becomes a null or false result
 * instead of being thrown. An unrecognised URI scheme also yields null.
 */
package com.briravex.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapUtilities {
	private static final String LOG_SUBTITLE = BitmapUtilities.class.getSimpleName();
	
	public static Bitmap getBitmap(Context context, Uri uri) {
		Bitmap _return = null;
		try {
			Debug.d(LOG_SUBTITLE, "Getting bitmap from URI: " + uri);
			String uri_string = uri.toString();
			if (uri_string.startsWith("content://")) {
				_return = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
			} else if (uri_string.startsWith("file://")) {
				_return = getBitmap(context, uri.getPath());
			} else Debug.d(LOG_SUBTITLE, "Unknown URI location specifier");
		} catch (Exception e) { Debug.e(LOG_SUBTITLE, e); }
		return _return;
	}
	
	public static Bitmap getBitmap(Context context, String filename) {
		try {
			Debug.d(LOG_SUBTITLE, "Getting bitmap from file: " + filename);
			try {
				// decodeFile returns null when the file is missing or can't be decoded, so callers
				// must check for null on this path as well.
				return BitmapFactory.decodeFile(filename);
			} catch (Exception e) { Debug.e(LOG_SUBTITLE, e); }
		} catch (Exception e) { Debug.e(LOG_SUBTITLE, e); }
		return null;
	}
	
	public static boolean setBitmap(Context context, Bitmap bitmap, String filename) {
		FileOutputStream file_output_stream = null;
		try {
			file_output_stream = new FileOutputStream(new File(filename));
			// PNG is lossless and ignores the quality of 100. The target file is created or
			// overwritten.
			bitmap.compress(Bitmap.CompressFormat.PNG,100,file_output_stream);
			file_output_stream.flush();
			file_output_stream.close();
			return true;
		} catch (Exception e) { Debug.e(LOG_SUBTITLE, e); }
		// A failed compress or flush leaves the stream open.
		try { if (file_output_stream != null) file_output_stream.close(); } catch (Exception e) { Debug.e(LOG_SUBTITLE, e); }
		return false;
	}
	
	public static void removeBitmap(String filename) {
		try {
			File f = new File(filename);
		    // A path that does not exist is left alone without error.
		    if (f.exists()) f.delete();
		} catch (Exception e) { Debug.e(LOG_SUBTITLE, e); }
	}
}
