package com.dorbefen.locationmanager.core;

/**
 * One denied permission, and whether the app should show a rationale before asking again.
 */
public class PermissionDenial {

    public final String permission;
    public final boolean showRationale;

    public PermissionDenial(String permission, boolean showRationale) {
        // Name of the permission as passed to the request.
        this.permission = permission;
        // True when the app should explain the permission before asking again.
        this.showRationale = showRationale;
    }
}
