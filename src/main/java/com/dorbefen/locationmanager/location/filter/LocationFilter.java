package com.dorbefen.locationmanager.location.filter;

import android.location.Location;

import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.state.LocationFilterState;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.Locale;

/**
 * Accepts or rejects fixes from their {@link LocationMetrics} under a {@link LocationFilterPolicy}
 * and an optional accuracy threshold; the odometer type counts a delta only when it exceeds the
 * fixes' accuracy noise (their accuracies combined as a root sum of squares), and nothing while
 * the device is stationary: the distance then counts from the last counted fix once it moves.
 * Also accumulates the squared accuracies of counted fixes.
 */
public class LocationFilter {

    public enum Type {
        Odometer,
        Tracking
    }

    public final Type type;
    /**
     * Null until configure reads a known name or setPolicy runs; a null policy applies no anomaly
     * check.
     */
    public volatile LocationFilterPolicy policy;
    /** Metres; 0 = no accuracy gate. */
    public volatile double accuracyThreshold;
    /** Sum of the squared accuracies of the counted fixes. */
    public volatile double accumulatedAccuracySquared;
    /** The device's motion state, followed through {@link #onMotionChange}. */
    public volatile boolean isMoving = true;
    /** Logs each decision. */
    public volatile boolean filterDebug;

    public LocationFilter(Type type) {
        this.type = type;
    }

    /** Reads the filter settings. */
    public void configure(TSConfig config) {
        LocationFilterState state = config.geo().filter;
        try {
            policy = LocationFilterPolicy.valueOf(state.policy);
        } catch (IllegalArgumentException e) {
            // An unknown name keeps the previous policy instead of clearing it.
            TSLog.logger.warn(TSLog.warn("LocationFilter: unknown policy '" + state.policy + "', " + policy + " kept"));
        }
        accuracyThreshold = (type == Type.Odometer)
                ? state.odometerAccuracyThreshold : state.trackingAccuracyThreshold;
        filterDebug = state.filterDebug;
        // This overwrites any state set through onMotionChange with the configured one.
        isMoving = config.getIsMoving();
    }

    public void setPolicy(LocationFilterPolicy policy) {
        this.policy = policy;
    }

    /** @param metres 0 = no accuracy gate */
    public void setAccuracyThreshold(double metres) {
        this.accuracyThreshold = metres;
    }

    public LocationFilterResult evaluate(LocationMetrics metrics) {
        LocationFilterResult result;
        // The checks run in order and the first match decides. Accuracy is gated first, so an
        // imprecise fix is rejected even while stationary.
        if (accuracyThreshold > 0 && metrics.accuracyCurrent > accuracyThreshold) {
            result = LocationFilterResult.reject("accuracy > " + accuracyThreshold + "m", metrics);
        } else if (policy == LocationFilterPolicy.Conservative && metrics.impliedAnomaly) {
            result = LocationFilterResult.reject("implied anomaly", metrics);
        } else if (type == Type.Odometer && !isMoving) {
            result = new LocationFilterResult(LocationFilterResult.Decision.ACCEPTED, 0, "stationary", metrics);
        } else if (type == Type.Odometer && metrics.raw <= Math.hypot(metrics.accuracyCurrent, metrics.accuracyPrev)) {
            result = new LocationFilterResult(LocationFilterResult.Decision.ACCEPTED, 0, "within accuracy noise", metrics);
        } else {
            // The Tracking type always counts raw; only the accuracy and anomaly checks reject for
            // it.
            result = new LocationFilterResult(LocationFilterResult.Decision.ACCEPTED, metrics.raw, "accepted", metrics);
        }
        if (filterDebug) {
            TSLog.logger.debug(TSLog.info("LocationFilter " + type + ": " + result));
        }
        return result;
    }

    /** Adds one counted fix's accuracy to the squared sum. */
    public void accumulateAccuracy(double accuracy) {
        // Only this call adds; evaluate never does, so the caller decides which fixes count.
        accumulatedAccuracySquared += accuracy * accuracy;
    }

    public double getAccumulatedAccuracySquared() {
        return accumulatedAccuracySquared;
    }

    public void seedAccumulatedAccuracySquared(double value) {
        this.accumulatedAccuracySquared = value;
    }

    public void onMotionChange(boolean isMoving) {
        this.isMoving = isMoving;
    }

    /** The device left its stationary position: it is moving again. */
    public void onResumeFromStationary(Location stationary, Location resume, double distance) {
        // Only the motion state changes; accumulated values are untouched.
        TSLog.logger.debug(TSLog.info(String.format(Locale.US,
                "LocationFilter %s: resume from stationary, %.1fm", type, distance)));
        onMotionChange(true);
    }

    /** Drops the accumulated accuracy. */
    public void reset() {
        // Policy, threshold and motion state stay as they are.
        accumulatedAccuracySquared = 0;
    }
}
