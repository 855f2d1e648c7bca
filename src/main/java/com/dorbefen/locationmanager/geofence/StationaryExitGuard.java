package com.dorbefen.locationmanager.geofence;

import android.location.Location;

import com.dorbefen.locationmanager.config.TSConfig;

/**
 * Judges a stationary geofence EXIT: spurious when the trigger may still be inside (distance less
 * accuracy within the radius) or its accuracy is poor.
 */
public final class StationaryExitGuard {

    private StationaryExitGuard() {}

    /** The judgement and the figures behind it (metres). */
    public static final class Verdict {
        public final boolean spurious;
        public final boolean stillPossiblyInside;
        public final boolean poorAccuracy;
        public final float distance;
        public final float accuracy;
        public final float radius;
        public final float minPossibleDistance;

        public Verdict(boolean spurious, boolean stillPossiblyInside, boolean poorAccuracy,
                       float distance, float accuracy, float radius, float minPossibleDistance) {
            this.spurious = spurious;
            this.stillPossiblyInside = stillPossiblyInside;
            this.poorAccuracy = poorAccuracy;
            this.distance = distance;
            this.accuracy = accuracy;
            this.radius = radius;
            this.minPossibleDistance = minPossibleDistance;
        }
    }

    /**
     * @param stationary the stationary geofence's centre, or null
     * @param trigger    the EXIT's triggering location, or null
     */
    public static Verdict evaluate(TSConfig config, Location stationary, Location trigger) {
        // TODO(GAPS F)
        return null;
    }
}
