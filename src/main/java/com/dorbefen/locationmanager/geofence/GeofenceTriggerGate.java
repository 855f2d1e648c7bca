package com.dorbefen.locationmanager.geofence;

import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.dorbefen.locationmanager.config.state.GeoState;
import com.dorbefen.locationmanager.location.filter.LocationMetricsEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * Trust gate for geofence triggers: decides whether a trigger is trusted, ignored,
 * deferred for confirmation, or recognized as a missed transit.
 */
public class GeofenceTriggerGate {

    public enum Verdict {
        TRUST_TRIGGER,

        // EXIT whose location is suspect (wildly outside, implied anomaly or awful
        // accuracy). The caller should confirm with a fresh location before deciding.
        DEFER_CONFIRM_LOCATION,

        // ENTER on a circle we're already INSIDE (non-polygon). Polygon re-ENTER
        // does NOT hit this.
        IGNORE_DUPLICATE_ENTER,

        // EXIT for a non-polygon geofence we were never INSIDE.
        IGNORE_SPURIOUS_EXIT_NEVER_ENTERED,

        // The ENTER was missed during transit: the path crosses the fence.
        MISSED_TRANSIT_EXIT,

        // The ENTER was missed during transit: an in-fence path-history fix
        // evidences the entry.
        MISSED_TRANSIT_PAIR,
    }

    /**
     * Resolved gate judgment for a trigger. Verdict carries enough detail
     * for the caller to build its own platform event with the correct identifier.
     */
    public static final class Result {
        public final Verdict verdict;
        public final String  reason;
        public final Eval    eval;          // may be null

        /**
         * For MISSED_TRANSIT_PAIR: the in-fence path-history fix that evidences the
         * missed ENTER. Null for other verdicts.
         */
        public final Location enterCandidate;

        // Anomaly flag: from the LocationMetricsEngine in the trust layer, and set for
        // some spurious-EXIT verdicts.
        public final boolean impliedAnomaly;

        public Result(Verdict verdict, String reason, Eval eval, boolean impliedAnomaly) {
            this(verdict, reason, eval, impliedAnomaly, null);
        }

        public Result(Verdict verdict, String reason, Eval eval, boolean impliedAnomaly, Location enterCandidate) {
            this.verdict = verdict;
            this.reason = reason;
            this.eval = eval;
            this.impliedAnomaly = impliedAnomaly;
            this.enterCandidate = enterCandidate;
        }
    }

    /**
     * Tunable gate thresholds.
     */
    public static final class Options {
        /** Minimum margin (or the fix accuracy, if larger) subtracted when judging outside-by. */
        public float minMarginM = 50f;
        /** At or beyond this outside-by → wildly outside. */
        public float outlierOutsideByM = 300f;
        /** At or above this accuracy → too awful to trust → DEFER. */
        public float maxAwfulAccuracyM = 200f;
        /** Path-evidence inclusion ceiling. Wider fixes are not treated as
         *  evidence of a crossing. */
        public float maxEvidenceAccuracyM = 100f;
    }

    /**
     * Seconds, compared with stateUpdatedAt, which is epoch seconds.
     */
    public static final long pendingExitTimeoutSeconds = 600L;

    public final Options options;
    public final GeoState geoState;
    public final LocationMetricsEngine metricsEngine;

    public GeofenceTriggerGate(Options options, GeoState geoState) {
        this.options = options;
        this.geoState = geoState;
        // The engine keeps state between calls. interrogate resets it before each comparison so
        // one trigger's metrics don't carry into the next.
        this.metricsEngine = new LocationMetricsEngine(geoState.filter);
    }

    /** Convenience overload without the moving flag or path history. */
    public Result interrogate(int action, Location location, Location triggerLocation, TSGeofence geofence) {
        return interrogate(action, location, triggerLocation, geofence, false);
    }

    /** Convenience overload without path history. */
    public Result interrogate(int action,
                              Location location,
                              Location triggerLocation,
                              TSGeofence geofence,
                              boolean isMoving) {
        return interrogate(action, location, triggerLocation, geofence, isMoving, null);
    }

    /**
     * Same as {@link #interrogate(int,Location,Location,TSGeofence,boolean)} but takes an
     * optional location history used as evidence of a missed ENTER.
     * {@code pathHistory} may be {@code null}. The evidence window is
     * {@code (stateUpdatedAt, location]}.
     */
    public Result interrogate(int action,
                              Location location,
                              Location triggerLocation,
                              TSGeofence geofence,
                              boolean isMoving,
                              List<Location> pathHistory) {
        // The PENDING_EXIT timeout is applied before the non-polygon checks, so a stale
        // PENDING_EXIT is judged as OUTSIDE by them.
        TSGeofence.EntryState entryState =
            TSGeofence.EntryState.fromInt(geofence.getEntryState());

        // A PENDING_EXIT older than pendingExitTimeoutSeconds is treated as OUTSIDE.
        if (entryState == TSGeofence.EntryState.PENDING_EXIT) {
            double stateUpdatedAt = geofence.getStateUpdatedAt();
            long nowSeconds = System.currentTimeMillis() / 1000L;
            // A stateUpdatedAt of zero or less never times out. Example: updated 700 s ago gives
            // 700 > 600, so OUTSIDE. At exactly 600 s it stays PENDING_EXIT.
            if (stateUpdatedAt > 0 && (nowSeconds - (long) stateUpdatedAt) > pendingExitTimeoutSeconds) {
                entryState = TSGeofence.EntryState.OUTSIDE;
            }
        }

        // ----- NON-POLYGON -----
        if (action == Geofence.GEOFENCE_TRANSITION_ENTER && !geofence.isPolygon()) {
            // Duplicate ENTER while INSIDE: swallow defensively.
            if (entryState == TSGeofence.EntryState.INSIDE) {
                // Polygon geofences skip this, so a polygon re-ENTER falls through to the trust
                // layer.
                return new Result(Verdict.IGNORE_DUPLICATE_ENTER,
                        "duplicate ENTER while INSIDE", null, false);
            }
        }

        if (action == Geofence.GEOFENCE_TRANSITION_EXIT && !geofence.isPolygon()) {
            // EXIT on a fence still OUTSIDE (never entered) with notifyOnEntry and
            // initial ENTER triggering: require path evidence of a crossing.
            if (geofence.getNotifyOnEntry() && geoState.geofenceInitialTriggerEntry
                    && entryState == TSGeofence.EntryState.OUTSIDE) {

                // When stationary or without a location, no transit analysis is done and the EXIT
                // is ignored as never entered.
                if (isMoving && location != null) {
                    Location visitCenter = new Location("geofence-center");
                    visitCenter.setLatitude(geofence.getLatitude());
                    visitCenter.setLongitude(geofence.getLongitude());
                    float visitDistM = location.distanceTo(visitCenter);
                    float radiusM = geofence.getRadius();
                    float accM = location.hasAccuracy() ? location.getAccuracy() : 0f;
                    // Example: distance 420 m, radius 100 m, accuracy 30 m gives margin max(50,
                    // 30) = 50, so outsideBy = 270 m. With accuracy 80 m the margin is 80, so
                    // outsideBy = 240 m.
                    float visitOutsideBy = visitDistM - radiusM - Math.max(options.minMarginM, accM);
                    // Exactly outlierOutsideByM (300 m) still counts as a plausible transit here.
                    if (visitOutsideBy <= options.outlierOutsideByM) {
                        Eval e = new Eval(geofence.getIdentifier(), visitDistM, radiusM,
                                accM, visitOutsideBy, false);
                        // stateUpdatedAt is in seconds. It is scaled to ms to compare with
                        // Location.getTime().
                        long stationaryAtMs = (long) (geofence.getStateUpdatedAt() * 1000.0);
                        long exitAtMs = location.getTime();
                        // An in-fence sample in (stationaryAt, exitAt] evidences the missed ENTER.
                        if (pathHistory != null) {
                            // The history comes newest first, so scanning it from the end makes the
                            // oldest qualifying sample the enterCandidate.
                            for (int i = pathHistory.size() - 1; i >= 0; --i) {
                                Location s = pathHistory.get(i);
                                if (!isInEvidenceWindow(s, stationaryAtMs, exitAtMs)) continue;
                                // A sample without accuracy is given minMarginM of error. Its
                                // whole error circle must fit inside the fence. Example: radius
                                // 100 m, sAcc 20 m needs distance ≤ 80 m.
                                float sAcc = s.hasAccuracy() ? s.getAccuracy() : options.minMarginM;
                                if (s.distanceTo(visitCenter) + sAcc <= radiusM) {
                                    return new Result(Verdict.MISSED_TRANSIT_PAIR,
                                            "missed ENTER during transit \u2014 entry evidenced by path history",
                                            e, false, s);
                                }
                            }
                        }
                        // Only tried when no single sample lies inside the fence.
                        if (crossesFenceInPath(pathHistory, triggerLocation, location,
                                visitCenter, radiusM, stationaryAtMs, exitAtMs)) {
                            return new Result(Verdict.MISSED_TRANSIT_EXIT,
                                    "missed ENTER during transit \u2014 path crosses fence",
                                    e, false, null);
                        }
                        // impliedAnomaly is set here even though the metrics engine never ran.
                        return new Result(Verdict.IGNORE_SPURIOUS_EXIT_NEVER_ENTERED,
                                "spurious EXIT (no path evidence of transit)", e, true, null);
                    }
                    Eval e = new Eval(geofence.getIdentifier(), visitDistM, radiusM,
                            accM, visitOutsideBy, true);
                    return new Result(Verdict.IGNORE_SPURIOUS_EXIT_NEVER_ENTERED,
                            "spurious EXIT (implausible transit: outsideBy=" + visitOutsideBy + "m > "
                                    + options.outlierOutsideByM + "m)",
                            e, true, null);
                }

                return new Result(Verdict.IGNORE_SPURIOUS_EXIT_NEVER_ENTERED,
                        "spurious EXIT (never entered, stationary)", null, false);
            }
        }

        // ----- TRUST LAYER -----
        float accuracy = (location != null && location.hasAccuracy()) ? location.getAccuracy() : 0f;
        float minMargin = Math.max(options.minMarginM, accuracy);

        // With a null location, distM stays Float.MAX_VALUE, so wildlyOutside is true and an EXIT
        // is deferred. An ENTER is still trusted.
        float distM = Float.MAX_VALUE;
        Location center = new Location("geofence-center");
        center.setLatitude(geofence.getLatitude());
        center.setLongitude(geofence.getLongitude());
        if (location != null) distM = location.distanceTo(center);
        float radius = geofence.getRadius();
        float outsideBy = distM - radius - minMargin;
        boolean wildlyOutside = (outsideBy >= options.outlierOutsideByM);

        Eval eval = new Eval(geofence.getIdentifier(), distM, radius, accuracy, outsideBy, wildlyOutside);

        // impliedAnomaly comes from the metrics engine comparing the two fixes.
        boolean impliedAnomaly = false;
        if (location != null && triggerLocation != null) {
            metricsEngine.reset();
            impliedAnomaly = metricsEngine.computeFor(location, triggerLocation, 0.0).impliedAnomaly;
        }

        boolean awfulAccuracy = (accuracy >= options.maxAwfulAccuracyM);
        // Only EXITs are deferred. An ENTER always leaves the trust layer as TRUST_TRIGGER.
        if (action == Geofence.GEOFENCE_TRANSITION_EXIT
                && (wildlyOutside || impliedAnomaly || awfulAccuracy)) {
            return new Result(Verdict.DEFER_CONFIRM_LOCATION,
                    "untrusted EXIT wildlyOutside=" + wildlyOutside
                            + " impliedAnomaly=" + impliedAnomaly + " awfulAccuracy=" + awfulAccuracy,
                    eval, impliedAnomaly);
        }
        return new Result(Verdict.TRUST_TRIGGER, "trusted", eval, impliedAnomaly);
    }

    /**
     * True iff {@code p} is a usable piece of in-window evidence: chronologically
     * strictly after {@code stationaryAtMs}, at-or-before {@code exitAtMs}, AND
     * without accuracy or with accuracy ≤ {@link Options#maxEvidenceAccuracyM}.
     */
    public final boolean isInEvidenceWindow(Location p, long stationaryAtMs, long exitAtMs) {
        long t = p.getTime();
        // The window is (stationaryAt, exitAt]. A sample stamped exactly at stationaryAt is
        // excluded.
        if (t <= stationaryAtMs || t > exitAtMs) return false;
        return !p.hasAccuracy() || p.getAccuracy() <= options.maxEvidenceAccuracyM;
    }

    /**
     * True if any segment of the path passes within {@code radius} of {@code center}.
     * Path points are the in-window samples of {@code pathHistory}, with the trigger fix
     * as fallback, closed by the exit fix.
     */
    public final boolean crossesFenceInPath(List<Location> pathHistory,
                                            Location trigger,
                                            Location exit,
                                            Location center,
                                            float radius,
                                            long stationaryAtMs,
                                            long exitAtMs) {
        // The history comes newest first, so scanning it from the end collects candidates oldest
        // first. The exit fix is appended last, so the closing segment joins the newest in-window
        // sample to the exit fix.
        List<Location> candidates = new ArrayList<>();
        if (pathHistory != null && !pathHistory.isEmpty()) {
            for (int i = pathHistory.size() - 1; i >= 0; --i) {
                Location p = pathHistory.get(i);
                if (isInEvidenceWindow(p, stationaryAtMs, exitAtMs)) {
                    candidates.add(p);
                }
            }
        }
        // Fallback: include the trigger fix when it qualifies as evidence.
        if (candidates.isEmpty()
                && trigger != null
                && isInEvidenceWindow(trigger, stationaryAtMs, exitAtMs)) {
            candidates.add(trigger);
        }
        // The exit fix alone forms no segment, so at least one in-window point is required.
        if (candidates.isEmpty()) return false;

        // Close the path with the exit fix.
        candidates.add(exit);
        for (int i = 0; i < candidates.size() - 1; ++i) {
            // Compared with the bare radius. Unlike the in-fence test above, no accuracy margin is
            // applied.
            if (distanceToSegment(center, candidates.get(i), candidates.get(i + 1)) <= radius) {
                return true;
            }
        }
        return false;
    }

    /** Distance in meters from {@code center} to segment a→b, on a local flat projection. */
    public static float distanceToSegment(Location center, Location a, Location b) {
        // Flat projection with the center as origin. Longitude metres shrink with latitude.
        // Example: at 60° one degree of longitude is about 111320 × 0.5 = 55660 m.
        double lat0 = Math.toRadians(center.getLatitude());
        double mPerDegLon = 111320.0 * Math.cos(lat0);
        final double mPerDegLat = 111132.0;

        double ax = (wrapLongitude(a.getLongitude() - center.getLongitude())) * mPerDegLon;
        double ay = (a.getLatitude() - center.getLatitude()) * mPerDegLat;
        double bx = (wrapLongitude(b.getLongitude() - center.getLongitude())) * mPerDegLon;
        double by = (b.getLatitude() - center.getLatitude()) * mPerDegLat;

        double abx = bx - ax;
        double aby = by - ay;
        double abLenSq = abx * abx + aby * aby;
        double t = 0.0;
        // A zero-length segment leaves t at 0, giving the distance to a.
        if (abLenSq != 0.0) {
            // Projects the origin onto line a→b, then clamps t to the segment's ends.
            t = (-(ax * abx + ay * aby)) / abLenSq;
            if (t < 0.0) t = 0.0;
            if (t > 1.0) t = 1.0;
        }
        double cx = ax + t * abx;
        double cy = ay + t * aby;
        return (float) Math.hypot(cx, cy);
    }

    public static double wrapLongitude(double lon) {
        // Wrap into [-180, 180].
        return ((lon + 540.0) % 360.0) - 180.0;
    }

    /** Distance-to-boundary evaluation snapshot. */
    public static final class Eval {
        public final String geofenceId;
        public final float  distM;
        public final float  radiusM;
        public final float  accM;
        public final float  outsideByM;
        public final boolean wildlyOutside;

        public Eval(String id, float distM, float radiusM,
                     float accM, float outsideByM, boolean wildlyOutside) {
            this.geofenceId    = id;
            this.distM         = distM;
            this.radiusM       = radiusM;
            this.accM          = accM;
            this.outsideByM    = outsideByM;
            this.wildlyOutside = wildlyOutside;
        }
    }
}
