package com.dorbefen.locationmanager.service;

import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;
import com.dorbefen.locationmanager.location.TSLocationManager;

/**
 * Tests each location against the monitored polygon geofence and fires its ENTER and EXIT.
 */
public class PolygonGeofencingService extends AbstractService {

    @Override
    protected void handleIntent(Intent intent, Runnable done) {
        LocationResult result = TSLocationManager.extractResult(intent);
        if (result != null) {
            for (Location location : result.getLocations()) {
                onLocation(location);
            }
        }
        done.run();
    }

    public void onLocation(Location location) {
        // TODO(GAPS F)
    }
}
