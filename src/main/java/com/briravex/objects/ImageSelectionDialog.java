/*
 * Lets an activity obtain a bitmap from the camera or the gallery, optionally passed through an
 * external crop application at a requested size, and hands the result to a callback. The owner
 * must forward its onActivityResult calls here, since every step after the first dialog continues
 * through request codes: camera capture returns PICK_FROM_CAMERA, a gallery pick returns
 * PICK_FROM_FILE, and cropping returns CROP_FROM_CAMERA. iActiveDialog records which of the two
 * chooser dialogs is open, so the single onClick handler can tell a source choice from a crop-app
 * choice.
 */
package com.briravex.objects;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.briravex.toggle3g.R;
import com.briravex.utilities.BitmapUtilities;
import com.briravex.utilities.Debug;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageSelectionDialog implements DialogInterface.OnClickListener {
	private static final String LOG_SUBTITLE = "ImageSelectionDialog"; 
	
	/**
	 * Request codes given to startActivityForResult and matched in onActivityResult.
	 */
	public static final int PICK_FROM_CAMERA = 101;
	public static final int CROP_FROM_CAMERA = 102;
	public static final int PICK_FROM_FILE = 103;
	
	private static final int SHOWING_SELECT_IMAGE_GET_APP = 0;
	private static final int SHOWING_SELECT_IMAGE_CROP_APP = 1;

	/**
	 * Item indexes of the source dialog, in the order of the items array built in show(int, int):
	 * camera first, gallery second.
	 */
	private static final int PICKING_CAMERA_APP = 0;
	private static final int PICKING_GALLERY_APP = 1;
	
	public interface ImageSelectionDialogEnded {
		public void OnImageSelectionDialogConfirmed(Bitmap bitmap);
	}
	
	// This array keeps all available crop applications
	private ArrayList<CropOption> iCropOptions;

	// The dialog currently shown by this class
	private int iActiveDialog;
	
	// Parent application where this dialog is called
    private Activity iOwner;
    
    // A flag indicating if a re-scaling action have been specified by the user
    private boolean iExecuteCropAction;
    
    // Re-scaled image width and height by the user
	private int iWidth;
	private int iHeight;
	
	// Reference to the object which implements the callback
	private ImageSelectionDialogEnded iCallback;
	
	// The file where the camera app stores the photo, which is then cropped
	private Uri iCameraImageUri;
	
    /**
     * The callback may be null, in which case results are still loaded but notify drops them.
     */
    public ImageSelectionDialog(Activity owner, ImageSelectionDialogEnded callback) {
		iOwner = owner; 
		iCallback = callback;
		iCropOptions = new ArrayList<CropOption>();
	}
    
    /**
     * Without camera access the dialog is skipped and onClick is called as if the gallery row had
     * been chosen; crop is off in both branches, since show(0, 0) also computes iExecuteCropAction
     * as false.
     */
    public void show(boolean from_camera_allowed) {
    	iExecuteCropAction = false;
    	if (from_camera_allowed) show(0, 0);
    	else {
    		iActiveDialog = SHOWING_SELECT_IMAGE_GET_APP;
    		onClick(null, PICKING_GALLERY_APP);
    	}
    }
    
    /**
     * A gallery pick is cropped only when both sizes are positive, e.g. show(96, 96) crops to
     * 96x96 while show(0, 0) returns the picked image as is; the camera result goes through doCrop
     * regardless of this flag.
     */
    public void show(int width, int height) {
    	Resources resources = iOwner.getResources();
        final CharSequence[] items = {resources.getString(R.string.take_from_camera), resources.getString(R.string.select_from_gallery)};
    	ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence> (iOwner, android.R.layout.select_dialog_item, items);

    	AlertDialog.Builder builder = new AlertDialog.Builder(iOwner);
    	builder.setTitle(R.string.select_image);
    	builder.setAdapter(adapter, this);    	
    	AlertDialog dialog = builder.create();
    	
    	iWidth = width;
    	iHeight = height;

    	Debug.d(LOG_SUBTITLE, "Showing select image app dialog");
    	
    	// Set before the dialog appears so the row click, which arrives later in onClick, is read
    	// as a source choice.
    	iActiveDialog = SHOWING_SELECT_IMAGE_GET_APP;
        iExecuteCropAction = (width > 0) && (height > 0);
    	dialog.show();
    }

    private void notify(Bitmap bitmap) {
    	Debug.d(LOG_SUBTITLE, "Notifing image selection");
    	if (iCallback != null) iCallback.OnImageSelectionDialogConfirmed(bitmap);
	}
    
    /**
     * Path for uncropped gallery picks: the chosen content is decoded through BitmapUtilities
     * before notifying.
     */
    private void notify(Uri uri) {
    	Debug.d(LOG_SUBTITLE, "Selected image URI: " + uri);
    	notify(BitmapUtilities.getBitmap(iOwner, uri));
    }
    
	@SuppressWarnings("deprecation")
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result, such as the user backing out, ends the flow without calling the
		// callback.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case CROP_FROM_CAMERA:
				// The crop app returns the bitmap itself in the "data" extra, as asked by
				// return-data; with no extras nothing is notified.
				Bundle extras = data.getExtras();
				if (extras != null) notify((Bitmap) extras.getParcelable("data"));
				else Debug.d(LOG_SUBTITLE, "Bypassing (no data cropped)");
				break;
	
			case PICK_FROM_CAMERA:
				Debug.d(LOG_SUBTITLE, "Trying to crop image from camera");
				// The camera wrote to the temporary file recorded in iCameraImageUri, so that URI
				// is cropped instead of the result intent's data.
				doCrop(iCameraImageUri);
				break;
	
			case PICK_FROM_FILE:
				if (iExecuteCropAction) doCrop(data.getData());
				else notify(data.getData());
				break;
				
			default:
				Debug.d(LOG_SUBTITLE, "Unknown request code received");
				break;
			}
		} else Debug.d(LOG_SUBTITLE, "Action cancelled by user");
	}

	private void doCrop(Uri data) {
		if (data != null) Debug.d(LOG_SUBTITLE, "Trying to crop image from location: " + data);
		// Handlers for the crop action are looked up first; with none, a toast is shown and the
		// callback is never called.
		final Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setType("image/*");
		List<ResolveInfo> list = iOwner.getPackageManager().queryIntentActivities(intent, 0);
		if (list.size() == 0) {
			Debug.d(LOG_SUBTITLE, "Can't find application to crop mage");
			Toast.makeText(iOwner, R.string.cant_find_image_to_crop_app, Toast.LENGTH_SHORT).show();
		} else {
		    intent.setDataAndType(data, "image/*");
			// outputX and outputY request the size given to show(width, height), and
			// aspectX/aspectY of 1 request a square selection.
			intent.putExtra("outputX", iWidth);
			intent.putExtra("outputY", iHeight);
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("scale", true);
			intent.putExtra("return-data", true);
			
			// A single handler is started directly; several are offered in a second dialog whose
			// rows each carry a copy of the intent aimed at one app.
			if (list.size() == 1) {
				ResolveInfo resolveinfo = list.get(0);
				intent.setComponent(new ComponentName(resolveinfo.activityInfo.packageName, resolveinfo.activityInfo.name));
				Debug.d(LOG_SUBTITLE, "Starting crop application (only one)");
				iOwner.startActivityForResult(intent, CROP_FROM_CAMERA);
			} else {
				// Cleared so options from an earlier crop do not pile up; the adapter and onClick
				// both index into this list.
				iCropOptions.clear();
				for (ResolveInfo resolve_info : list) {
					CropOption crop_option = new CropOption();
			        crop_option.title = iOwner.getPackageManager().getApplicationLabel(resolve_info.activityInfo.applicationInfo);
			        crop_option.icon  = iOwner.getPackageManager().getApplicationIcon(resolve_info.activityInfo.applicationInfo);
			        // Each option gets its own copy so setting its component leaves the shared
			        // intent untouched.
			        crop_option.appIntent = new Intent(intent);
			        crop_option.appIntent.setComponent(new ComponentName(resolve_info.activityInfo.packageName, resolve_info.activityInfo.name));
			        iCropOptions.add(crop_option);
				}

				CropOptionAdapter adapter = new CropOptionAdapter(iOwner.getApplicationContext(), iCropOptions);
				AlertDialog.Builder builder = new AlertDialog.Builder(iOwner);
				builder.setTitle(R.string.choose_crop_app);
				builder.setAdapter(adapter, this);
				Debug.d(LOG_SUBTITLE, "Showing select crop app dialog");
				// Switches onClick to crop-app mode, so the next row index selects from
				// iCropOptions.
				iActiveDialog = SHOWING_SELECT_IMAGE_CROP_APP;
				builder.create().show();
			}
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int item) {
		// Both chooser dialogs share this handler, so the item index only has meaning together
		// with iActiveDialog.
		if (iActiveDialog == SHOWING_SELECT_IMAGE_GET_APP) {
			// Called when image selection application is shown
			if (item == PICKING_CAMERA_APP) {
				Debug.d(LOG_SUBTITLE, "Trying to take image from camera");
				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				// The photo goes to a new empty temporary file whose URI is kept for the
				// PICK_FROM_CAMERA step; failure to create the file or start the camera is only
				// logged.
				try {iCameraImageUri = android.net.Uri.fromFile(File.createTempFile("temp_avatar", ""));
					intent.putExtra("output", iCameraImageUri);
					intent.putExtra("return-data", true);
					try { iOwner.startActivityForResult(intent, PICK_FROM_CAMERA); } catch (Exception exception) { Debug.e(LOG_SUBTITLE, exception); }
				} catch (Exception exception) { Debug.e(LOG_SUBTITLE, exception); }
			} else if (item == PICKING_GALLERY_APP) {
				Debug.d(LOG_SUBTITLE, "Trying to select image from gallery");
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// Wrapped in a chooser so the user picks the gallery app each time.
				try { iOwner.startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_FROM_FILE); } catch (Exception exception) { Debug.e(LOG_SUBTITLE, exception); }
			} else Debug.d(LOG_SUBTITLE, "Selected unknown item");
		} else if (iActiveDialog == SHOWING_SELECT_IMAGE_CROP_APP) {
			// Called when crop application is shown
			Debug.d(LOG_SUBTITLE, "Trying to start crop application: " + iCropOptions.get(item).title);
			try { iOwner.startActivityForResult(iCropOptions.get(item).appIntent, CROP_FROM_CAMERA); } catch (Exception exception) { Debug.e(LOG_SUBTITLE, exception); }
		} else Debug.d(LOG_SUBTITLE, "Unknown state");
	}
}
