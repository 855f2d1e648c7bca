/*
 * Two headless fragments, one for AndroidX FragmentActivity and one for a platform Activity, that
 * issue runtime permission requests and return a grant result for each permission. obtain reuses
 * the fragment found by tag or adds a new one. startPermissionRequest stores the callback and then
 * calls requestPermissions. onRequestPermissionsResult turns grantResults into a map, calls the
 * callback once and clears it. Each fragment holds a single callback, so a second request made
 * before the first result replaces the first callback.
 */
package com.dorbefen.locationmanager.core;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.pm.PackageManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;
import java.util.List;

/**
 * A transparent headless Fragment that will allow us to fire requestPermissions and receive the result.
 */
public class PermissionDelegate extends Fragment {

    public static final String TAG = "TSPermissionHost";
    /**
     * Differs from the platform fragment's code, and results carrying any other code are ignored.
     */
    public static final int REQUEST_CODE = 9911;
    public PermissionRequest.PermissionCallback callback;

    public static PermissionDelegate obtain(FragmentActivity activity) {
        PermissionDelegate helper = (PermissionDelegate) activity.getSupportFragmentManager().findFragmentByTag(TAG);
        if (helper == null) {
            helper = new PermissionDelegate();
            // A retained instance keeps the stored callback across configuration changes of the
            // host activity.
            helper.setRetainInstance(true);
            // commitNow attaches the fragment before it is returned and used for
            // requestPermissions; allowing state loss lets this run after the activity has saved
            // its state.
            activity.getSupportFragmentManager()
                    .beginTransaction()
                    .add(helper, TAG)
                    .commitNowAllowingStateLoss();
        }

        return helper;
    }

    @Override // Fragment
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results are dropped when no callback is waiting, for example after a result has already
        // been delivered.
        if (requestCode == REQUEST_CODE && callback != null) {
            HashMap<String, Boolean> results = new HashMap<>();
            for (int i = 0; i < permissions.length; i++) {
                // The map is keyed by permission name, so a name repeated in the request keeps
                // only its last result.
                results.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
            }
            callback.onResult(results);
            // Cleared so the same callback is never invoked twice.
            callback = null;
        }
    }

    public void startPermissionRequest(List<String> permissions, PermissionRequest.PermissionCallback callback) {
        this.callback = callback;
        this.requestPermissions(permissions.toArray(new String[0]), REQUEST_CODE);
    }

    public static class PlatformPermissionHostFragment extends android.app.Fragment {
        public static final String TAG = "TS_PermissionHost_Platform";
        public static final int REQUEST_CODE = 9912;

        public PermissionRequest.PermissionCallback callback;

        public static PlatformPermissionHostFragment obtain(Activity activity) {
            FragmentManager platformFragmentManager = activity.getFragmentManager();
            android.app.Fragment existingFragment = platformFragmentManager.findFragmentByTag(TAG);
            // A fragment under this tag of any other type is not reused; a new host is added
            // instead.
            if (existingFragment instanceof PlatformPermissionHostFragment) {
                return (PlatformPermissionHostFragment) existingFragment;
            }
            PlatformPermissionHostFragment fragment = new PlatformPermissionHostFragment();
            platformFragmentManager
                    .beginTransaction()
                    .add(fragment, TAG)
                    .commitAllowingStateLoss();
            // commitAllowingStateLoss only schedules the add, so pending transactions are run here
            // to attach the fragment before it is used.
            platformFragmentManager.executePendingTransactions();

            return fragment;
        }

        public void startPermissionRequest(List<String> permissions, PermissionRequest.PermissionCallback callback) {
            this.callback = callback;
            this.requestPermissions(permissions.toArray(new String[0]), REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // The same filtering as the AndroidX fragment applies, keyed on this fragment's own
            // request code.
            if (requestCode == REQUEST_CODE && callback != null) {
                HashMap<String, Boolean> results = new HashMap<>();
                for (int i = 0; i < permissions.length; i++) {
                    results.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
                }
                callback.onResult(results);
                callback = null;
            }
        }
    }
}
