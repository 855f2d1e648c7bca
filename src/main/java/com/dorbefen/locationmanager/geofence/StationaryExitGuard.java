package com.dorbefen.locationmanager.geofence;

import android.location.Location;

import com.dorbefen.locationmanager.config.TSConfig;

/**
 * Judges a stationary geofence EXIT: spurious when the trigger may still be inside (distance less
 * accuracy within the radius) or its accuracy is poor.
 */
public final class StationaryExitGuard {

    private StationaryExitGuard() {}

    /** A trigger accuracy above this (metres) is poor: the gate's worst usable accuracy. */
    public static final float POOR_ACCURACY_M = 200f;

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
        final float radius = config.geo().stationaryRadius;
        // Without both locations nothing can be judged: the EXIT stands.
        if (stationary == null || trigger == null) {
            // Figures of -1 mean nothing was measured; only radius is a real value here.
            return new Verdict(false, false, false, -1f, -1f, radius, -1f);
        }
        final float distance = trigger.distanceTo(stationary);
        // A missing accuracy counts as 0, so the raw distance is used.
        final float accuracy = trigger.hasAccuracy() ? trigger.getAccuracy() : 0f;
        // The closest the device may be to the centre, given its accuracy, floored at 0. For
        // example, distance 250 m and accuracy 60 m give 190 m, which is within a 200 m radius, so
        // the device may still be inside.
        final float minPossibleDistance = Math.max(0f, distance - accuracy);
        final boolean stillPossiblyInside = minPossibleDistance <= radius;
        // Strictly above: an accuracy of exactly 200 m still counts as usable.
        final boolean poorAccuracy = accuracy > POOR_ACCURACY_M;
        // Either reason alone makes the EXIT spurious.
        return new Verdict(stillPossiblyInside || poorAccuracy, stillPossiblyInside, poorAccuracy,
                distance, accuracy, radius, minPossibleDistance);
    }
}
