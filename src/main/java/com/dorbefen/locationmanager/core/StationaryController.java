package com.dorbefen.locationmanager.core;

import android.content.Context;

import com.dorbefen.locationmanager.location.PassiveLocationProvider;

/**
 * Watches for movement while stationary: motion-activity updates and passive locations.
 */
public final class StationaryController {

    private StationaryController() {}

    public static void start(Context context) {
        MotionActivityManager.startUpdates(context);
        PassiveLocationProvider.getInstance(context).start();
    }

    public static void stop(Context context) {
        MotionActivityManager.stopUpdates(context);
        PassiveLocationProvider.getInstance(context).stop();
    }
}
