package com.dorbefen.locationmanager.location.filter;

import android.location.Location;

import com.dorbefen.locationmanager.config.state.LocationFilterState;

/**
 * Measures a fix against the previous one ({@link LocationMetrics}) with the filter settings it
 * was built with, flagging speeds or jumps those settings do not allow.
 */
public class LocationMetricsEngine {

    public final LocationFilterState filterState;

    public LocationMetricsEngine(LocationFilterState filterState) {
        this.filterState = filterState;
    }

    /**
     * @param current        the new fix
     * @param previous       the fix to compare with, or null
     * @param distanceFilter metres
     */
    public LocationMetrics computeFor(Location current, Location previous, double distanceFilter) {
        // TODO(GAPS B)
        return null;
    }

    /** Drops the engine's state. */
    public void reset() {
        // TODO(GAPS B)
    }

    /** Drops the engine's state on a motion change. */
    public void onMotionChange(boolean isMoving) {
        // TODO(GAPS B)
    }
}
