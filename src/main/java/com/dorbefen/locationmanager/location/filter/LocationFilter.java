package com.dorbefen.locationmanager.location.filter;

import android.location.Location;

import com.dorbefen.locationmanager.config.TSConfig;

/**
 * Accepts or rejects fixes from their {@link LocationMetrics} under a {@link LocationFilterPolicy}
 * and an optional accuracy threshold; the odometer type counts a delta only when it exceeds the
 * fixes' accuracy noise. Also accumulates the squared accuracies of counted fixes.
 */
public class LocationFilter {

    public enum Type {
        Odometer,
        Tracking
    }

    public final Type type;
    public volatile LocationFilterPolicy policy;
    /** Metres; 0 = no accuracy gate. */
    public volatile double accuracyThreshold;
    /** Sum of the squared accuracies of the counted fixes. */
    public volatile double accumulatedAccuracySquared;

    public LocationFilter(Type type) {
        this.type = type;
    }

    /** Reads the filter settings. */
    public void configure(TSConfig config) {
        // TODO(GAPS B)
    }

    public void setPolicy(LocationFilterPolicy policy) {
        this.policy = policy;
    }

    /** @param metres 0 = no accuracy gate */
    public void setAccuracyThreshold(double metres) {
        this.accuracyThreshold = metres;
    }

    public LocationFilterResult evaluate(LocationMetrics metrics) {
        // TODO(GAPS B)
        return null;
    }

    /** Adds one counted fix's accuracy to the squared sum. */
    public void accumulateAccuracy(double accuracy) {
        // TODO(GAPS B)
    }

    public double getAccumulatedAccuracySquared() {
        return accumulatedAccuracySquared;
    }

    public void seedAccumulatedAccuracySquared(double value) {
        this.accumulatedAccuracySquared = value;
    }

    public void onMotionChange(boolean isMoving) {
        // TODO(GAPS B)
    }

    public void onResumeFromStationary(Location stationary, Location resume, double distance) {
        // TODO(GAPS B)
    }

    public void reset() {
        // TODO(GAPS B)
    }
}
