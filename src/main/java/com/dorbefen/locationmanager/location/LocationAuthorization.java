package com.dorbefen.locationmanager.location;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * Permission and platform checks by name: fine location, activity recognition, and whether
 * expedited WorkManager work may run.
 */
public final class LocationAuthorization {

    /**
     * Only static checks; the class is never instantiated.
     */
    private LocationAuthorization() {
    }

    /**
     * True only for precise location; an app granted coarse location alone gets false.
     */
    public static boolean hasFineLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
    }

    /** ACTIVITY_RECOGNITION is a runtime permission from API 29; below that it is always granted. */
    public static boolean hasActivityPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true;
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION)
            == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Expedited work runs as a foreground service below API 31 and as an expedited job from API 31;
     * the platform refuses both from the background while the user has restricted the app's
     * background activity (API 28+), so it is not requested then.
     */
    public static boolean canRunExpeditedWork(Context context) {
        // Background restriction exists from API 28, so earlier devices always allow the work.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return true;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Without the activity service the restriction cannot be read, and the work is allowed.
        return am == null || !am.isBackgroundRestricted();
    }
}
