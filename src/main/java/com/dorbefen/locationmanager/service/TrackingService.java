package com.dorbefen.locationmanager.service;

import android.content.Context;

/**
 * Foreground tracking while moving: fused location updates, filtered, recorded and emitted as
 * {@code location} events.
 */
public class TrackingService extends AbstractService {

    public static void start(Context context, boolean isMoving) {
        // TODO(GAPS I)
    }
}
