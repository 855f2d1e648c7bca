/*
 * Adapts a FragmentActivity to the PermissionRequest interface by passing each permission list and
 * callback to the PermissionDelegate obtained for that activity at construction.
 */
package com.dorbefen.locationmanager.core;

import androidx.fragment.app.FragmentActivity;

import java.util.List;

/**
 * {@link PermissionRequest} implementation backed by a {@link PermissionDelegate} for a
 * {@code FragmentActivity}.
 */
public class FragmentPermissionRequest implements PermissionRequest {
    public final PermissionDelegate delegate;

    public FragmentPermissionRequest(FragmentActivity activity) {
        this.delegate = PermissionDelegate.obtain(activity);
    }

    public static PermissionRequest create(FragmentActivity activity) {
        return new FragmentPermissionRequest(activity);
    }

    @Override
    public void requestPermissions(List<String> permissions,
            final PermissionCallback callback) {
        // The list and callback go to the delegate unchanged; nothing here filters them or checks
        // for an empty list.
        delegate.startPermissionRequest(permissions, callback);
    }
}
