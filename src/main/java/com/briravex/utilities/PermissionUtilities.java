/*
 * Wraps the Android runtime permission flow of API 23 and later. requestPermissions asks only for
 * permissions not yet held, and the array-based checks read the arrays delivered to the activity's
 * permission result callback. Below API 23 permissions are granted at install, so requests return
 * false and checks return true. The requestCode of a request comes back with its result, which
 * lets the caller match it before calling a check.
 */
package com.briravex.utilities;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtilities {
    /**
     * Returns true only when a system dialog was actually requested, so the caller knows to wait
     * for the result callback. False means everything was already held or the platform is below
     * API 23. For example, asking for camera and location while only location is held sends a
     * request for camera alone.
     */
    public static boolean requestPermissions (Activity activity, String[] requestedPermissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<String>();
            for (String permission : requestedPermissions) {
                // Keeps only the missing permissions, so ones already held are not asked for
                // again.
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) permissions.add(permission);
            }
            if (!permissions.isEmpty()) {
                LogUtilities.show(PermissionUtilities.class,
                        String.format("Requesting permission for %d not granted permission/s", permissions.size()));
                activity.requestPermissions(permissions.toArray(new String[permissions.size()]), requestCode);
                return true;
            } else LogUtilities.show(PermissionUtilities.class, "All required permissions has been granted");
        }
        return false;
    }
    
    /**
     * Single-permission shortcut with the same return meaning as requestPermissions.
     */
    public static boolean requestPermission (Activity activity, final String requestedPermission, int requestCode) {
        return requestPermissions(activity, new String[] { requestedPermission }, requestCode);
    }
    
    /**
     * Fails only when a denied permission is listed in mandatoryPermissions. Denials of other
     * permissions are ignored. A null or empty mandatory list, null arrays or arrays of different
     * length all count as success. Empty arrays come from a cancelled request and fail.
     */
    public static boolean permissionsGranted (String[] permissions, String[] mandatoryPermissions, int[] grantResults) {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (mandatoryPermissions != null) && (mandatoryPermissions.length != 0) && 
                (permissions != null) && (grantResults != null) && (permissions.length == grantResults.length)) {
            if (grantResults.length == 0) return false;
            for (int element = 0, elements = permissions.length; element < elements; element++) {
                if (grantResults[element] != PackageManager.PERMISSION_GRANTED) {
                    // granted becomes true when the denied permission matches a mandatory entry,
                    // and that match triggers the failure below. For example, permissions {CAMERA,
                    // LOCATION} with results {GRANTED, DENIED} and mandatory {CAMERA}: LOCATION is
                    // denied but not mandatory, so the loop finishes and the method returns true.
                    boolean granted = false;
                    for (int mandatoryPermissionElement = 0, mandatoryPermissionElements = mandatoryPermissions.length;
                            mandatoryPermissionElement < mandatoryPermissionElements; mandatoryPermissionElement++) {
                        if (permissions[element].equals(mandatoryPermissions[mandatoryPermissionElement])) {
                            granted = true;
                            break;
                        }
                    }
                    if (granted) {
                        LogUtilities.show(PermissionUtilities.class,
                                String.format("%s required permission hasn't been granted", permissions[element]));
                        return false;
                    }
                }
            }
            LogUtilities.show(PermissionUtilities.class, "All required permissions has been granted");
        }
        return true;
    }
    
    /**
     * Any single denied result fails the whole check, and so do the empty arrays of a cancelled
     * request. Null or mismatched arrays are treated as success.
     */
    public static boolean permissionsGranted (String[] permissions, int[] grantResults) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ((permissions != null) && (grantResults != null) && (permissions.length == grantResults.length)) {
                if (grantResults.length == 0) return false;
                for (int element = 0, elements = permissions.length; element < elements; element++) {
                    if (grantResults[element] != PackageManager.PERMISSION_GRANTED) {
                        LogUtilities.show(PermissionUtilities.class,
                                String.format("%s required permission hasn't been granted", permissions[element]));
                        return false;
                    }
                }
            }
            // This success log sits outside the array check, so it also runs when the arrays were
            // null or of different length.
            LogUtilities.show(PermissionUtilities.class, "All required permissions has been granted");
        }
        return true;
    }
    
    /**
     * Returns the grant state of one permission from a result callback's arrays, regardless of the
     * others. For example, permissions {CAMERA, AUDIO} with results {DENIED, GRANTED} give true
     * for AUDIO. It gives false when the permission was not part of the request, including on
     * empty arrays. It gives true below API 23 or when the arrays are null or unequal in length.
     */
    public static boolean permissionGranted (String requestedPermission, String[] permissions, int[] grantResults) {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (permissions != null) && (grantResults != null) && (permissions.length == grantResults.length)) {
            for (int element = 0, elements = permissions.length; element < elements; element++) {
                if (permissions[element].equals(requestedPermission)) {
                    LogUtilities.show(PermissionUtilities.class, String.format("Permission %s %s granted",
                            requestedPermission, (grantResults[element] == PackageManager.PERMISSION_GRANTED)? "has" : "hasn't"));
                    return (grantResults[element] == PackageManager.PERMISSION_GRANTED);
                }
            }
            LogUtilities.show(PermissionUtilities.class, "Permission hasn't requested");
            return false;
        }
        return true;
    }

    /**
     * Live check against the activity's current grants rather than a result callback; below API 23
     * it is true without querying.
     */
    public static boolean permissionGranted (Activity activity, String permission) {
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED));
    }
}
