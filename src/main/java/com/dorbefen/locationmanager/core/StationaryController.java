package com.dorbefen.locationmanager.core;

import android.content.Context;

/**
 * Watches for movement while stationary: motion-activity updates and passive locations.
 */
public final class StationaryController {

    private StationaryController() {}

    public static void start(Context context) {
        // TODO(GAPS H)
    }

    public static void stop(Context context) {
        // TODO(GAPS H)
    }
}
