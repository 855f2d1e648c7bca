package com.dorbefen.locationmanager.config.state;

import com.google.android.gms.location.Priority;

/**
 * Snapshot of the location and geofence options, built by {@code TSConfig.geo()}.
 */
public class GeoState {

    public final boolean geofenceModeHighAccuracy;
    public final boolean geofenceInitialTriggerEntry;
    /** Metres. */
    public final float stationaryRadius;
    /** Metres. */
    public final float distanceFilter;
    /** Minutes. */
    public final long stopTimeout;
    /** -2, -1, 0 (highest) .. 10, 100, 1000 (lowest); see {@link #androidDesiredAccuracy()}. */
    public final int desiredAccuracy;
    /** The settings the location filter engine reads. */
    public final LocationFilterState filter;

    /**
     * Values are copied from TSConfig when geo() is called, and later configuration changes do not
     * reach this object.
     */
    public GeoState(boolean geofenceModeHighAccuracy, boolean geofenceInitialTriggerEntry,
                    float stationaryRadius, float distanceFilter, long stopTimeout,
                    int desiredAccuracy, LocationFilterState filter) {
        this.geofenceModeHighAccuracy = geofenceModeHighAccuracy;
        this.geofenceInitialTriggerEntry = geofenceInitialTriggerEntry;
        this.stationaryRadius = stationaryRadius;
        this.distanceFilter = distanceFilter;
        this.stopTimeout = stopTimeout;
        this.desiredAccuracy = desiredAccuracy;
        this.filter = filter;
    }

    /**
     * The Play services location-request priority for {@link #desiredAccuracy}: 0 or less is
     * high accuracy, up to 10 balanced power, up to 100 low power, above that passive.
     */
    public int androidDesiredAccuracy() {
        // For example, -2 gives high accuracy, 5 gives balanced power, 50 gives low power, and
        // 1000 gives passive.
        if (desiredAccuracy <= 0) return Priority.PRIORITY_HIGH_ACCURACY;
        if (desiredAccuracy <= 10) return Priority.PRIORITY_BALANCED_POWER_ACCURACY;
        if (desiredAccuracy <= 100) return Priority.PRIORITY_LOW_POWER;
        return Priority.PRIORITY_PASSIVE;
    }
}
