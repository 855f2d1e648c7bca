package com.dorbefen.locationmanager.service;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.LocationResult;
import com.dorbefen.locationmanager.location.TSLocationManager;

/**
 * Foreground tracking while moving: fused location updates, filtered, recorded and emitted as
 * {@code location} events.
 */
public class TrackingService extends AbstractService {

    public static void start(Context context, boolean isMoving) {
        // TODO(GAPS I)
    }

    @Override
    protected void handleIntent(Intent intent, Runnable done) {
        LocationResult result = TSLocationManager.extractResult(intent);
        if (result != null) {
            onLocationResult(result);
        }
        done.run();
    }

    /** The locations of one fused-location delivery. */
    public void onLocationResult(LocationResult result) {
        // TODO(GAPS I)
    }
}
