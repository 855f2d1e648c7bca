package com.dorbefen.locationmanager.core;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import java.util.List;
import java.util.Map;

/**
 * Abstracts the concrete activities and fragments that are used for requesting permissions.
 */
public interface PermissionRequest {
    /**
     * Returns a PermissionRequest that requests permissions through the given activity.
     * @param activity a concrete Android Activity
     * @return a fragment-backed PermissionRequest for the activity
     */
    static PermissionRequest forActivity(Activity activity) {
        PermissionRequest requester;
        // FragmentActivity hosts an AndroidX fragment; any other Activity falls back to a platform
        // fragment.
        if (activity instanceof FragmentActivity) {
            requester = new FragmentPermissionRequest((FragmentActivity) activity);
        } else {
            requester = new PlatformPermissionRequester(activity);
        }
        return requester;
    }

    /**
     * Request the provided List<String> permissions and dispatch results to the provided callback.
     * @param permissions List<String> permissions to request
     * @param callback PermissionCallback
     */
    public void requestPermissions(List<String> permissions, PermissionCallback callback);

    /**
     * A listener interface to be notified of a permission-request's results.
     */
    public interface PermissionCallback {
        /**
         * Keys are permission names; true means granted.
         */
        public void onResult(Map<String, Boolean> results);
    }
}
