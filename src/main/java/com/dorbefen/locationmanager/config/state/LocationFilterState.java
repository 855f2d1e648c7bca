package com.dorbefen.locationmanager.config.state;

/**
 * Snapshot of the location filter settings (the {@code filter} of {@link GeoState}).
 */
public class LocationFilterState {

    /** Name of the LocationFilterPolicy constant to apply, e.g. "Conservative". */
    public final String policy;
    /** Metres per second; a higher speed implied by two fixes is an anomaly. */
    public final double maxImpliedSpeed;
    /** Metres; odometer fixes less accurate than this are not counted. */
    public final double odometerAccuracyThreshold;
    /** Metres; tracking fixes less accurate than this are rejected. */
    public final double trackingAccuracyThreshold;
    /** Logs each filter decision. */
    public final boolean filterDebug;

    /**
     * The policy name is not checked here against the LocationFilterPolicy constants.
     */
    public LocationFilterState(String policy, double maxImpliedSpeed, double odometerAccuracyThreshold,
                               double trackingAccuracyThreshold, boolean filterDebug) {
        this.policy = policy;
        this.maxImpliedSpeed = maxImpliedSpeed;
        this.odometerAccuracyThreshold = odometerAccuracyThreshold;
        this.trackingAccuracyThreshold = trackingAccuracyThreshold;
        this.filterDebug = filterDebug;
    }
}
