package com.dorbefen.locationmanager.core;

import android.content.Context;

/**
 * Where {@link LicenseManager} gets its inputs: the app's licence token (manifest meta-data), the
 * platform name; holds whether the licence was accepted.
 */
public final class LicenseSource {

    public static volatile boolean licenseAccepted = false;

    private LicenseSource() {}

    public static void setLicenseAccepted(boolean accepted) {
        licenseAccepted = accepted;
    }

    /** @return the licence token, or null when there is none */
    public static String readLicenseKey(Context context) {
        // TODO(GAPS J)
        return null;
    }

    public static String getPlatform() {
        // TODO(GAPS J)
        return null;
    }
}
