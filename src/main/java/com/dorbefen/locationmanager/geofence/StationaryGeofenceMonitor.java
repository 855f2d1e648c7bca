package com.dorbefen.locationmanager.geofence;

import android.content.Context;
import android.location.Location;

/**
 * One EXIT geofence of the stationary radius, registered through {@link GeofencingClientProxy}
 * under its request id; its EXIT reaches the {@link StationaryExitStrategy} that owns that id.
 */
public class StationaryGeofenceMonitor {

    public final Context context;
    public final String requestId;
    /** Where the geofence is armed; null while disarmed. */
    public volatile Location center;

    public StationaryGeofenceMonitor(Context context, String requestId) {
        this.context = context.getApplicationContext();
        this.requestId = requestId;
    }

    /** Registers the geofence around {@code location}. */
    public void arm(Location location) {
        // TODO(GAPS F)
    }

    public void disarm() {
        // TODO(GAPS F)
    }

    /**
     * Hands an EXIT of the stationary geofence {@code requestId} to the
     * {@link StationaryExitStrategy} that owns it.
     *
     * @return false when no stationary geofence has that id
     */
    public static boolean dispatchExit(Context context, String requestId, Location location) {
        // TODO(GAPS F)
        return false;
    }

    /** @return the armed centre, or null */
    public Location getCenter() {
        return center;
    }
}
