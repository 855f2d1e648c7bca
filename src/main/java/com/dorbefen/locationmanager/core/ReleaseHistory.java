package com.dorbefen.locationmanager.core;

/**
 * The SDK releases as {versionName, "yyyyMMdd"} rows, newest first: this build's own release.
 */
public final class ReleaseHistory {

    private ReleaseHistory() {}

    /**
     * One row per release; this build adds a single row from its BuildConfig values.
     */
    public static final String[][] RELEASES = {
            { BuildConfig.VERSION_NAME, String.valueOf(BuildConfig.VERSION_CODE) },
    };
}
