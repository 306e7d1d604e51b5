package net.garnetix.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;

import net.garnetix.Garnetix;
import net.garnetix.activity.NavigationActivity;
import net.garnetix.dialog.RationaleDialog;

/**
 * Runtime permission checks and requests. Results arrive in the activity, which hands them on to
 * its fragments' onRequestPermissionsResult.
 */
public class PermissionUtils {

    private PermissionUtils() {
    }

    /**
     * True while the permission is not granted. All three callers request the permission on true
     * and go on to the picker on false.
     */
    public static boolean isNotGranted(NavigationActivity activity, String permission) {
        // Checked on every call, since the user can revoke the permission in the settings at any
        // time.
        return ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for the permission. When the system advises explaining it first (the user declined it
     * before), the rationale is shown and the request follows its OK button.
     */
    public static void requestPermission(final NavigationActivity activity, final int requestCode,
                                         final String permission, String rationale) {
        // A null rationale always requests directly; the dialog appears only when the system
        // advises an explanation.
        if (rationale != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            RationaleDialog.newInstance(requestCode, permission, rationale)
                    .show(activity.getSupportFragmentManager(), RationaleDialog.class.getSimpleName());
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }

    /**
     * True when the result of a request grants this permission.
     */
    public static boolean isPermissionGranted(String[] permissions, int[] grantResults, String permission) {
        // Bounded by both arrays: an interrupted request delivers empty ones and counts as not
        // granted.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (permission.equals(permissions[i])) {
                return grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
        return false;
    }

    public static boolean isLocationGranted() {
        // Reads through the application context, so no activity is needed.
        return ContextCompat.checkSelfPermission(Garnetix.getAppContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Shows the user's position on the map once location is granted; before the map is ready or
     * without the permission nothing changes.
     */
    @SuppressLint("MissingPermission")
    public static void applyMyLocationLayer(GoogleMap map) {
        if (map != null && isLocationGranted()) {
            // The permission check sits in isLocationGranted, out of lint's sight;
            // setMyLocationEnabled throws SecurityException without the permission.
            map.setMyLocationEnabled(true);
        }
    }
}
