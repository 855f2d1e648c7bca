package com.dorbefen.locationmanager.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Where {@link LicenseManager} gets its inputs: the app's licence token (manifest meta-data), the
 * platform name; holds whether the licence was accepted.
 */
public final class LicenseSource {

    /** The manifest meta-data under which the app ships its licence token. */
    public static final String META_DATA_LICENSE = "com.dorbefen.locationmanager.license";
    /** Present when the host app is a Capacitor app. */
    public static final String CAPACITOR_BRIDGE_CLASS = "com.getcapacitor.Bridge";

    /**
     * Volatile so a value set on one thread is seen by readers on others without locking.
     */
    public static volatile boolean licenseAccepted = false;

    private LicenseSource() {}

    public static void setLicenseAccepted(boolean accepted) {
        licenseAccepted = accepted;
    }

    /** @return the licence token, or null when there is none */
    public static String readLicenseKey(Context context) {
        try {
            // NameNotFoundException is only expected if the app's own package cannot be looked up;
            // it is treated as no token.
            ApplicationInfo ai = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Bundle.getString gives null both when the key is absent and when the value is not a
            // String, e.g. a numeric meta-data value.
            return (ai.metaData == null) ? null : ai.metaData.getString(META_DATA_LICENSE);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** @return the host platform: "capacitor" when Capacitor's bridge is present, else "android" */
    public static String getPlatform() {
        try {
            // initialize=false loads the class without running its static initialisers; only
            // whether it exists matters.
            Class.forName(CAPACITOR_BRIDGE_CLASS, false, LicenseSource.class.getClassLoader());
            return "capacitor";
        } catch (ClassNotFoundException e) {
            return "android";
        }
    }
}
