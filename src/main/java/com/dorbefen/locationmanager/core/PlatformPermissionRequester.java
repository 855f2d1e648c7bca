/*
 * Adapts a plain Activity to PermissionRequest by passing each request to the platform host
 * fragment, which is obtained once in the constructor.
 */
package com.dorbefen.locationmanager.core;

import android.app.Activity;

import java.util.List;

public class PlatformPermissionRequester implements PermissionRequest {
    public final PermissionDelegate.PlatformPermissionHostFragment platformHost;

    public PlatformPermissionRequester(Activity activity) {
        // Use our specialized platform PermissionDelegate
        this.platformHost = PermissionDelegate.PlatformPermissionHostFragment.obtain(activity);
    }

    public static PermissionRequest forActivity(Activity activity) {
        return new PlatformPermissionRequester(activity);
    }

    @Override
    public void requestPermissions(List<String> permissions, PermissionRequest.PermissionCallback callback) {
        // The host keeps only the latest callback, so overlapping calls replace the earlier
        // callback.
        platformHost.startPermissionRequest(permissions, callback);
    }
}
