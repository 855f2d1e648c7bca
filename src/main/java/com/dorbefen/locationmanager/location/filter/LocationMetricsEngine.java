package com.dorbefen.locationmanager.location.filter;

import android.location.Location;

import com.dorbefen.locationmanager.config.state.LocationFilterState;

/**
 * Measures a fix against the previous one ({@link LocationMetrics}) with the filter settings it
 * was built with, flagging speeds or jumps those settings do not allow.
 *
 * <p>A jump is explained when it stays within the larger of the distance filter and the two
 * accuracy radii added. A jump beyond that is an anomaly when the speed it implies exceeds
 * {@code maxImpliedSpeed}, or when no time passed between the fixes. The engine's state is the
 * count of anomalies in a row: after {@link #MAX_CONSECUTIVE_ANOMALIES} of them the stream is
 * trusted over its reference and the fix is no longer flagged.</p>
 */
public class LocationMetricsEngine {

    /** Anomalies in a row after which the fix is trusted (the reference is the outlier). */
    public static final int MAX_CONSECUTIVE_ANOMALIES = 3;

    /**
     * Kept by reference; maxImpliedSpeed is read on every computeFor.
     */
    public final LocationFilterState filterState;
    /** Anomalies flagged in a row since the last plausible fix, reset or motion change. */
    public volatile int consecutiveAnomalies;

    public LocationMetricsEngine(LocationFilterState filterState) {
        this.filterState = filterState;
    }

    /**
     * @param current        the new fix
     * @param previous       the fix to compare with, or null
     * @param distanceFilter metres
     */
    public synchronized LocationMetrics computeFor(Location current, Location previous, double distanceFilter) {
        LocationMetrics m = new LocationMetrics();
        // A fix without accuracy counts as 0 m, which adds nothing to the allowance.
        m.accuracyCurrent = current.hasAccuracy() ? current.getAccuracy() : 0;
        // Without a previous fix nothing is compared, and the anomaly count is left unchanged.
        if (previous == null) return m;

        m.accuracyPrev = previous.hasAccuracy() ? previous.getAccuracy() : 0;
        m.raw = current.distanceTo(previous);
        // Elapsed realtime when both fixes carry it (monotonic), else their wall-clock times.
        long deltaMs = (current.getElapsedRealtimeNanos() > 0 && previous.getElapsedRealtimeNanos() > 0)
                ? (current.getElapsedRealtimeNanos() - previous.getElapsedRealtimeNanos()) / 1_000_000L
                : current.getTime() - previous.getTime();
        m.timeDelta = deltaMs / 1000.0;
        // A zero or negative time gives speed 0; such a jump is caught by the timeDelta <= 0
        // branch instead.
        m.impliedSpeed = m.timeDelta > 0 ? m.raw / m.timeDelta : 0;

        // With distanceFilter 10 and accuracies 8 and 6, the allowance is 14 m; a 100 m jump in 2
        // s implies 50 m/s.
        double allowance = Math.max(distanceFilter, m.accuracyCurrent + m.accuracyPrev);
        boolean anomaly = m.raw > allowance
                && (m.timeDelta <= 0 || m.impliedSpeed > filterState.maxImpliedSpeed);
        if (!anomaly) {
            consecutiveAnomalies = 0;
        } else if (++consecutiveAnomalies >= MAX_CONSECUTIVE_ANOMALIES) {
            consecutiveAnomalies = 0;
            anomaly = false;
        }
        m.impliedAnomaly = anomaly;
        return m;
    }

    /** Drops the engine's state. */
    public synchronized void reset() {
        consecutiveAnomalies = 0;
    }

    /** Drops the engine's state on a motion change. */
    public void onMotionChange(boolean isMoving) {
        // Either direction clears the count.
        reset();
    }
}
