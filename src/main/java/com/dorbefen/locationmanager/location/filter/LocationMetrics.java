package com.dorbefen.locationmanager.location.filter;

import java.util.Locale;

/**
 * What {@link LocationMetricsEngine#computeFor} measured between a fix and the previous one:
 * both accuracies, the raw distance, the time between them, the speed they imply and whether
 * that is an anomaly. Without a previous fix the "prev" values and {@code raw} stay 0.
 */
public class LocationMetrics {

    /** Metres; accuracy of the current fix. */
    public double accuracyCurrent;
    /** Metres; accuracy of the previous fix, 0 without one. */
    public double accuracyPrev;
    /** Metres between the two fixes, 0 without a previous fix. */
    public double raw;
    /** Time between the two fixes. */
    public double timeDelta;
    /** Speed the two fixes imply. */
    public double impliedSpeed;
    /** True when the implied speed or jump is beyond what the filter settings allow. */
    public boolean impliedAnomaly;

    /**
     * Fields start at 0 and false. computeFor sets timeDelta in seconds and impliedSpeed in metres
     * per second.
     */
    public LocationMetrics() {}

    /**
     * Locale.US keeps the decimal point the same on every device; values are rounded to one
     * decimal.
     */
    @Override
    public String toString() {
        return String.format(Locale.US,
                "[LocationMetrics accuracyCurrent=%.1f accuracyPrev=%.1f raw=%.1f timeDelta=%.1f"
                        + " impliedSpeed=%.1f impliedAnomaly=%b]",
                accuracyCurrent, accuracyPrev, raw, timeDelta, impliedSpeed, impliedAnomaly);
    }
}
