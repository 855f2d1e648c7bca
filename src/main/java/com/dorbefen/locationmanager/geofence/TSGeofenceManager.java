package com.dorbefen.locationmanager.geofence;

import android.content.Context;
import android.location.Location;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;

/**
 * Adds and re-registers geofences, holds the stationary region, switches pace between moving and
 * stationary, and monitors polygon geofences.
 */
public class TSGeofenceManager {

    public static volatile TSGeofenceManager instance;

    public final Context context;

    public static TSGeofenceManager getInstance(Context context) {
        if (instance == null) {
            synchronized (TSGeofenceManager.class) {
                if (instance == null) {
                    instance = new TSGeofenceManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public TSGeofenceManager(Context context) {
        this.context = context;
    }

    public boolean hasGeofences() {
        // TODO(GAPS F)
        return false;
    }

    /** Re-registers every stored geofence. */
    public void reset() {
        // TODO(GAPS F)
    }

    /** @return the stationary region's centre, or null */
    public Location getStationaryLocation() {
        // TODO(GAPS F)
        return null;
    }

    public void startMonitoringStationaryRegion(Location location) {
        // TODO(GAPS F)
    }

    public void stopMonitoringStationaryRegion() {
        // TODO(GAPS F)
    }

    public void startMonitoringPolygon(TSGeofence geofence) {
        // TODO(GAPS F)
    }

    public void ceasePolygonMonitoringOnEnclosingExit(String identifier, Location location) {
        // TODO(GAPS F)
    }

    /**
     * Moving: stop the stationary region and start tracking (or high-accuracy geofence sampling).
     * Stationary: stop tracking and arm the stationary region.
     *
     * @param callback may be null
     */
    public static void changePace(Context context, boolean isMoving, TSCallback callback) {
        // TODO(GAPS F)
    }
}
