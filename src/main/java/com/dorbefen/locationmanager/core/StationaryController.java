/*
 * Thin static entry points that start and stop motion-activity updates through
 * MotionActivityManager. The class keeps no state of its own.
 */
package com.dorbefen.locationmanager.core;

import android.content.Context;

/**
 * Watches for movement while stationary: motion-activity updates.
 */
public final class StationaryController {

    private StationaryController() {}

    public static void start(Context context) {
        MotionActivityManager.startUpdates(context);
    }

    public static void stop(Context context) {
        MotionActivityManager.stopUpdates(context);
    }
}
