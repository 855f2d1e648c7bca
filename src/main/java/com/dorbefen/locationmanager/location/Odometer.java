/*
 * Accumulates travelled distance in metres from filter-accepted location deltas, and saves it to a
 * private SharedPreferences file together with its 1-sigma error and the reference location the
 * next delta is measured from. configure runs once per instance: it loads the saved state,
 * configures the LocationFilter and builds a metrics engine. After that, evaluate passes each
 * fix's metrics through the filter and adds positive, non-rejected deltas. The error is the square
 * root of the filter's accumulated squared accuracy, and loadState reseeds that sum from the saved
 * error. Several mutators and evaluate are synchronized on the instance and end with saveState, so
 * the stored copy follows memory.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.SystemClock;

import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.state.LocationFilterState;
import com.dorbefen.locationmanager.location.filter.LocationFilter;
import com.dorbefen.locationmanager.location.filter.LocationFilterResult;
import com.dorbefen.locationmanager.location.filter.LocationMetrics;
import com.dorbefen.locationmanager.location.filter.LocationMetricsEngine;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.Locale;

/**
 * Persistent odometer engine.
 *
 */
public final class Odometer {

    /**
     * Preference file name and keys. Doubles and floats are stored under these keys as raw bit
     * patterns, as written by saveState and read back by loadState.
     */
    public static final String prefsName    = "ts_odometer";
    public static final String odometerKey  = "odometer";
    public static final String odometerErrorKey = "odometer_error";
    public static final String lastLatKey   = "last_lat";
    public static final String lastLonKey   = "last_lon";
    public static final String lastAccKey   = "last_acc";
    public static final String lastTimeKey  = "last_time";
    public static final String lastBearingKey = "last_bearing";
    public static final String lastSpeedKey = "last_speed";

    // ── Fields ────────────────────────────────────────────────────────────────

    public final SharedPreferences prefs;

    /**
     * Getters read these fields without taking the lock, and volatile makes writes from
     * synchronized methods visible to them.
     */
    public volatile double   odometer;       // metres
    public volatile double   odometerError;  // 1-sigma metres
    /**
     * Reference fix for the next delta. Null means there is no start point yet, so evaluate makes
     * the next non-rejected fix the start point.
     */
    public volatile Location lastLocation;
    public volatile boolean  configured;

    public final Context appContext;
    public final LocationFilter  filter;

    /**
     * Set by configure or replaced through setMetricsEngine.
     */
    public LocationMetricsEngine metricsEngine;

    public static volatile Odometer instance;

    /**
     * Keeps the application context so the shared instance does not hold on to an Activity.
     * Nothing is loaded here; saved state is restored only by configure or a direct loadState
     * call.
     */
    public Odometer(Context context) {
        this.appContext    = context.getApplicationContext();
        this.prefs = this.appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        this.filter        = new LocationFilter(LocationFilter.Type.Odometer);
    }

    /** Drops the shared instance. */
    public static void resetInstance() {
        instance = null;
    }

    /**
     * Double-checked locking; the volatile instance field makes the fully built object visible to
     * threads that skip the lock. The context is used only on the first call.
     */
    public static Odometer getInstance(Context context) {
        if (instance == null) {
            synchronized (Odometer.class) {
                if (instance == null) {
                    instance = new Odometer(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    // ── Configuration ─────────────────────────────────────────────────────────

    /** Persists the current odometer state. */
    public synchronized void applyConfig(LocationFilterState state) { saveState(); }

    /**
     * Configure from the given TSConfig.
     * No-op if already configured.  Safe to re-call.
     */
    public void configure(TSConfig config) {
        // The flag is set before loading, so every later call returns at once, even with a
        // different config. Only a new instance, created by getInstance after resetInstance,
        // configures again.
        if (configured) return;
        configured = true;
        // Restores odometer, error and last location, and seeds the filter's accumulated accuracy
        // from the saved error.
        loadState();
        filter.configure(config);
        metricsEngine = new LocationMetricsEngine(config.geo().filter);
    }

    // ── Distance evaluation ───────────────────────────────────────────────────

    /**
     * Run the location through {@link #filter} and accumulate the result into the
     * odometer if accepted.
     */
    public synchronized LocationFilterResult evaluate(Location location, int activityType,
                                                      LocationMetrics m) {
        // A null location or null metrics returns a rejection with empty metrics and changes no
        // state.
        if (location == null || m == null)
            return LocationFilterResult.reject("invalid", new LocationMetrics());

        // The filter decides from the metrics alone; the Location is only copied as the new
        // reference.
        LocationFilterResult r = filter.evaluate(m);
        // Only non-rejected, positive deltas count. A zero delta neither moves lastLocation nor
        // writes prefs, except as the start point when there is none yet.
        if (r.decision != LocationFilterResult.Decision.REJECTED && r.selectedDelta > 0) {
            // Example: odometer 1200.0 and selectedDelta 35.5 give 1235.5. If the filter then
            // reports an accumulated squared accuracy of 25, odometerError becomes 5 m.
            odometer += r.selectedDelta;
            filter.accumulateAccuracy(m.accuracyCurrent);
            odometerError = Math.sqrt(filter.getAccumulatedAccuracySquared());
            // A copy, so later changes to the caller's Location cannot shift the reference.
            lastLocation = new Location(location);
            saveState();
        } else if (r.decision != LocationFilterResult.Decision.REJECTED && lastLocation == null) {
            // The first accepted fix is the start point the next deltas are measured from.
            lastLocation = new Location(location);
            saveState();
        }
        // Returns the filter's result whether or not the odometer changed.
        return r;
    }

    // ── Accessors ─────────────────────────────────────────────────────────────

    public double getOdometer()      { return odometer; }
    /**
     * Unsynchronized reads; a caller may see an odometer and error from different updates.
     */
    public double getOdometerError() { return odometerError; }
    public Location getLastLocation(){ return lastLocation; }

    // ── Motion state ──────────────────────────────────────────────────────────

    public synchronized void onMotionChange(boolean isMoving) {
        // Only forwards the motion state to the filter; distance and location are untouched.
        if (filter != null) filter.onMotionChange(isMoving);
    }

    public synchronized void onResumeFromStationary(Location stationaryLoc,
                                                    Location resumeLoc,
                                                    double   distance) {
        // Forwards the stationary-to-moving transition to the filter without changing the
        // odometer.
        if (filter != null)
            filter.onResumeFromStationary(stationaryLoc, resumeLoc, distance);
    }

    // ── Public mutators ───────────────────────────────────────────────────────

    public synchronized void setMetricsEngine(LocationMetricsEngine engine) {
        this.metricsEngine = engine;
    }

    /**
     * Stores a copy and saves at once, so the new reference survives a restart.
     */
    public synchronized void setLastLocation(Location l) {
        lastLocation = copyLocation(l);
        saveState();
    }

    /**
     * Uses its own editor and removes only the location keys, so the stored odometer and error
     * stay as they are. No update is logged, because saveState is not called.
     */
    public synchronized void clearLastLocation() {
        lastLocation = null;
        prefs.edit()
                .remove(lastLatKey)
                .remove(lastLonKey)
                .remove(lastAccKey)
                .remove(lastTimeKey)
                .remove(lastBearingKey)
                .remove(lastSpeedKey)
                .apply();
    }

    /**
     * Reset the odometer to a new value and clear the last known location.
     */
    public synchronized void setOdometer(double value) {
        // Negative values clamp to 0, so -5 becomes 0 and 1000 stays 1000. Error and filter start
        // over. Clearing lastLocation makes the next accepted fix a fresh start point instead of
        // the end of a delta across the reset.
        odometer      = Math.max(0, value);
        lastLocation  = null;
        odometerError = 0;
        if (filter != null) filter.reset();
        saveState();
    }

    /**
     * Reset the odometer distance and error to 0 and clear the last known location.
     */
    public synchronized void resetOdometerState() {
        // Same effect as setOdometer(0).
        odometer      = 0;
        odometerError = 0;
        lastLocation  = null;
        if (filter != null) filter.reset();
        saveState();
    }

    /** Full reset — clears odometer AND filter state. */
    public synchronized void reset() {
        // Unlike resetOdometerState, lastLocation is kept and saved again, so the next delta is
        // measured from it.
        odometer      = 0;
        odometerError = 0;
        if (filter != null) filter.reset();
        saveState();
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    public final synchronized void addDistance(double d, float accuracyMetres) {
        // Zero and negative distances are ignored. Nothing is saved and lastLocation is not moved;
        // the change reaches preferences only at the next saveState.
        if (d <= 0) return;
        odometer += d;
        filter.accumulateAccuracy(accuracyMetres);
        odometerError = Math.sqrt(filter.getAccumulatedAccuracySquared());
    }

    /** Plain copy. */
    public static Location copyLocation(Location src) {
        // Android's copy constructor gives an independent Location.
        return new Location(src);
    }

    // ── Persistence ───────────────────────────────────────────────────────────

    public final void loadState() {
        // The odometer is stored as float bits in an int, with a default of 0.0. Float precision
        // limits the stored value: above 8,388,608 m, fractional metres are lost.
        odometer      = Float.intBitsToFloat(prefs.getInt(odometerKey,      Float.floatToIntBits(0)));
        odometerError = Float.intBitsToFloat(prefs.getInt(odometerErrorKey, Float.floatToIntBits(0)));
        // A location is restored only when both latitude and longitude were saved. Accuracy,
        // speed, bearing and time are each optional.
        if (prefs.contains(lastLatKey) && prefs.contains(lastLonKey)) {
            Location loc = new Location("persisted");
            // Raw long bits round-trip doubles exactly.
            loc.setLatitude(Double.longBitsToDouble(prefs.getLong(lastLatKey, 0L)));
            loc.setLongitude(Double.longBitsToDouble(prefs.getLong(lastLonKey, 0L)));
            if (prefs.contains(lastAccKey))
                loc.setAccuracy(Float.intBitsToFloat(prefs.getInt(lastAccKey, 0)));
            if (prefs.contains(lastSpeedKey))
                loc.setSpeed(Float.intBitsToFloat(prefs.getInt(lastSpeedKey, 0)));
            if (prefs.contains(lastBearingKey))
                loc.setBearing(Float.intBitsToFloat(prefs.getInt(lastBearingKey, 0)));
            if (prefs.contains(lastTimeKey)) {
                loc.setTime(prefs.getLong(lastTimeKey, 0L));
                // Elapsed-realtime is not saved; it is set to the current clock, so checks based
                // on it treat the restored fix as just received.
                loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            }
            lastLocation = loc;
        } else {
            lastLocation = null;
        }
        // Seed the filter with the accumulated accuracy squared.
        if (filter != null) {
            // Example: a saved error of 5 m seeds 25. A zero error seeds 0.
            double seeded = odometerError > 0 ? odometerError * odometerError : 0;
            filter.seedAccumulatedAccuracySquared(seeded);
        }
    }

    public final void saveState() {
        // All keys go through one editor; apply updates memory at once and writes to disk in the
        // background.
        SharedPreferences.Editor editor = prefs.edit();
        // Narrowed to float, matching loadState's intBitsToFloat.
        editor.putInt(odometerKey,      Float.floatToIntBits((float) odometer));
        editor.putInt(odometerErrorKey, Float.floatToIntBits((float) odometerError));

        // Every save is logged with distance and error to two decimals.
        TSLog.logger.info(TSLog.info(String.format(
                Locale.US,
                "Update odometer: %.2f (± %.2fm)", odometer, odometerError)));

        if (lastLocation != null) {
            // Raw bits match loadState's longBitsToDouble.
            editor.putLong(lastLatKey,  Double.doubleToRawLongBits(lastLocation.getLatitude()));
            editor.putLong(lastLonKey,  Double.doubleToRawLongBits(lastLocation.getLongitude()));
            if (lastLocation.hasAccuracy())
                editor.putInt(lastAccKey, Float.floatToIntBits(lastLocation.getAccuracy()));
            else editor.remove(lastAccKey);
            if (lastLocation.hasSpeed())
                editor.putInt(lastSpeedKey, Float.floatToIntBits(lastLocation.getSpeed()));
            else editor.remove(lastSpeedKey);
            if (lastLocation.hasBearing())
                editor.putInt(lastBearingKey, Float.floatToIntBits(lastLocation.getBearing()));
            else editor.remove(lastBearingKey);
            // Time is always written, while accuracy, speed and bearing are written only when the
            // location has them, and removed when it has not.
            editor.putLong(lastTimeKey, lastLocation.getTime());
        } else {
            // With no reference, every location key is removed, so loadState restores null.
            editor.remove(lastLatKey);
            editor.remove(lastLonKey);
            editor.remove(lastAccKey);
            editor.remove(lastSpeedKey);
            editor.remove(lastBearingKey);
            editor.remove(lastTimeKey);
        }
        // Nothing is stored until this apply call.
        editor.apply();
    }

    // ── Diagnostics ───────────────────────────────────────────────────────────

    public synchronized String exportDiagnosticsCsvRow() {
        // Returns a header line and one data row. Missing location fields appear as NaN, and time
        // appears as 0.
        StringBuilder csv = new StringBuilder();
        csv.append("odometer,odometerError,lastLat,lastLon,lastAcc,lastSpeed,lastBearing,lastTime\n");
        double lastLat     = lastLocation != null ? lastLocation.getLatitude()  : Double.NaN;
        double lastLng     = lastLocation != null ? lastLocation.getLongitude() : Double.NaN;
        float  lastAccM    = lastLocation != null && lastLocation.hasAccuracy()
                ? lastLocation.getAccuracy() : Float.NaN;
        float  lastSpeedV  = lastLocation != null && lastLocation.hasSpeed()
                ? lastLocation.getSpeed() : Float.NaN;
        float  lastBearingV = lastLocation != null && lastLocation.hasBearing()
                ? lastLocation.getBearing() : Float.NaN;
        long   lastT       = lastLocation != null ? lastLocation.getTime() : 0L;

        // StringBuilder.append(double) uses Double.toString, so NaN appears as "NaN" and large
        // values may use exponent notation.
        csv.append(odometer).append(',').
           append(odometerError).append(',').
           append(lastLat).append(',').
           append(lastLng).append(',').
           append(lastAccM).append(',').
           append(lastSpeedV).append(',').
           append(lastBearingV).append(',').
           append(lastT).append('\n');
        return csv.toString();
    }
}
