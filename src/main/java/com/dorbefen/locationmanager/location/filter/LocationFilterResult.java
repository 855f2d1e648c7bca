package com.dorbefen.locationmanager.location.filter;

/**
 * Decision of a {@link LocationFilter} on one fix: accepted or rejected, the distance to count
 * ({@code selectedDelta}, metres), the reason and the metrics it was judged on.
 */
public class LocationFilterResult {

    public enum Decision {
        ACCEPTED,
        REJECTED
    }

    public final Decision decision;
    /** Metres to count for this fix; 0 when rejected. */
    public final double selectedDelta;
    /**
     * Free text for logs, such as "stationary" or "within accuracy noise".
     */
    public final String reason;
    public final LocationMetrics metrics;

    /**
     * An ACCEPTED result may also carry 0, for example while stationary.
     */
    public LocationFilterResult(Decision decision, double selectedDelta, String reason,
                                LocationMetrics metrics) {
        this.decision = decision;
        this.selectedDelta = selectedDelta;
        this.reason = reason;
        this.metrics = metrics;
    }

    /** A rejection: nothing is counted. */
    public static LocationFilterResult reject(String reason, LocationMetrics metrics) {
        // The delta is 0, so a caller summing selectedDelta can add it without checking decision.
        return new LocationFilterResult(Decision.REJECTED, 0, reason, metrics);
    }

    @Override
    public String toString() {
        return "[LocationFilterResult decision=" + decision + " selectedDelta=" + selectedDelta
                + " reason=" + reason + " metrics=" + metrics + "]";
    }
}
