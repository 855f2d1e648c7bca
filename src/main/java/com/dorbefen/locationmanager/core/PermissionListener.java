package com.dorbefen.locationmanager.core;

/**
 * Outcome of a {@link PermissionManager} request.
 */
public interface PermissionListener {
    /** Every requested permission is granted. */
    void onGranted();

    /** The request ended without a result from the user (before onDenied). */
    void onAbandoned();

    /** At least one permission is denied. */
    void onDenied(PermissionDenials denials);
}
