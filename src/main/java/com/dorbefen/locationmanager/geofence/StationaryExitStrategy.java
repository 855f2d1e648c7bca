package com.dorbefen.locationmanager.geofence;

import android.content.Context;
import android.location.Location;

/**
 * What happens when a stationary geofence reports EXIT; each stationary geofence id has one.
 */
public interface StationaryExitStrategy {
    /**
     * dispatchExit passes the application context and the EXIT's triggering location.
     */
    void onStationaryExit(Context context, Location location);
}
