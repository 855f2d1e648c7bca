/*
 * Requests fused location updates, at no-power priority by default, delivered as broadcasts to
 * PassiveLocationReceiver through a PendingIntent, so it can receive fixes that other requests
 * cause. start builds a fresh metrics engine and a conservative tracking filter, and the provider
 * keeps its own last-accepted reference for them. evaluateLocation scores each received fix
 * against that reference and keeps it unless the filter rejects it; stop removes the updates and
 * clears the engine, filter and reference. A compare-and-set running flag makes start and stop
 * idempotent, and changing interval or priority restarts the request while it runs.
 */
package com.dorbefen.locationmanager.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.location.filter.LocationFilter;
import com.dorbefen.locationmanager.location.filter.LocationFilterPolicy;
import com.dorbefen.locationmanager.location.filter.LocationFilterResult;
import com.dorbefen.locationmanager.location.filter.LocationMetrics;
import com.dorbefen.locationmanager.location.filter.LocationMetricsEngine;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.Util;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Provider for passive listening to locations produced by other apps.
 */
 
public class PassiveLocationProvider {
    /**
     * Defaults: 15-minute interval, 5-minute fastest interval and a 30-minute maximum wait for
     * batched delivery.
     */
    public static final long defaultInterval = TimeUnit.MINUTES.toMillis(15);
    public static final long defaultFastestInterval = TimeUnit.MINUTES.toMillis(5);
    public static final long defaultMaxWaitTime = TimeUnit.MINUTES.toMillis(30);

    public static final int defaultPriority = 0;

    public static volatile PassiveLocationProvider instance;

    /**
     * Synchronized, so only one instance is created per process; the context matters only on the
     * first call.
     */
    public static synchronized PassiveLocationProvider getInstance(Context context) {
        if (instance == null) {
            instance = new PassiveLocationProvider(context);
        }
        return instance;
    }

    public final Context appContext;
    public final AtomicBoolean running = new AtomicBoolean(false);

    public LocationMetricsEngine metricsEngine;
    /**
     * Engine and filter are null until the first start, and evaluateLocation then accepts every
     * non-null fix.
     */
    public LocationFilter filter;
    /** Most recently accepted location — used as the "delta from last" reference
     *  for this provider's own LocationFilter instance. */
    public volatile Location lastLocation;

    public int priority = LocationRequest.PRIORITY_NO_POWER;
    public long interval = defaultInterval;
    public long fastestInterval = defaultFastestInterval;
    public long maxWaitTime = defaultMaxWaitTime;

    public PassiveLocationProvider(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * The data URI and request code 0 with FLAG_UPDATE_CURRENT give start and stop matching
     * PendingIntents, so removeLocationUpdates cancels what requestLocationUpdates registered.
     */
    public static PendingIntent getPendingIntent(Context context) {
        Intent intent = new Intent(context, PassiveLocationReceiver.class);
        intent.setData(Uri.parse("tslocationmanager://location/passive"));
        return PendingIntent.getBroadcast(context, 0, intent, Util.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * stop does nothing when not running, so restart also starts a stopped provider.
     */
    public final void restart() {
        stop();
        start();
    }

    /**
     * Evaluate a single location received from the receiver.
     * Returns false if rejected, true otherwise.
     */
    public boolean evaluateLocation(Location location) {
        if (location == null) return false;
        // Both fields are read once into locals, so a start replacing them mid-evaluation cannot
        // mix an old engine with a new filter.
        LocationMetricsEngine engine = this.metricsEngine;
        LocationFilter filter = this.filter;
        if (engine != null && filter != null) {
            // Metrics are computed against the last fix this provider accepted, not the odometer's
            // reference.
            LocationMetrics m = engine.computeFor(location, lastLocation, 0);
            LocationFilterResult r = filter.evaluate(m);
            if (r.decision == LocationFilterResult.Decision.REJECTED) {
                TSLog.logger.warn(TSLog.warn("Passive REJECTED: " + location + " metrics=" + m + " → " + r));
                return false;
            }
            // Update our own internal last.
            lastLocation = location;
        }
        // Non-rejected fixes return true; so does any fix received while engine or filter is
        // missing.
        return true;
    }

    public long getInterval() {
        return this.interval;
    }

    public int getPriority() {
        return this.priority;
    }

    public boolean isRunning() {
        return running.get();
    }

    /**
     * Only a changed value has any effect; while stopped, it is just stored for the next start.
     */
    public void setInterval(long intervalMs) {
        if (this.interval != intervalMs) {
            this.interval = intervalMs;
            if (isRunning()) restart();
        }
    }

    public void setPriority(int priority) {
        if (this.priority != priority) {
            this.priority = priority;
            if (isRunning()) restart();
        }
    }

    public void start() {
        // Only the caller that flips false to true proceeds, so concurrent starts register once.
        if (!running.compareAndSet(false, true)) {
            TSLog.logger.debug("PassiveLocationProvider already running");
            return;
        }

        TSLog.logger.info(TSLog.on("PassiveLocationProvider " + priorityName(priority) + " interval=" + (interval / 1000L) + "s"));

        TSConfig config = TSConfig.getInstance(appContext);
        // Config is read on every start, so config changes reach this filter on restart.
        metricsEngine = new LocationMetricsEngine(config.geo().filter);
        // A separate LocationFilter instance for passive locations.
        filter = new LocationFilter(LocationFilter.Type.Tracking);
        filter.configure(config);
        // Policy and accuracy threshold are set after configure, so configure cannot undo them.
        filter.setPolicy(LocationFilterPolicy.Conservative);
        filter.setAccuracyThreshold(0);

        LocationRequest request = LocationRequest.create()
            .setPriority(priority)
            .setInterval(interval)
            .setFastestInterval(fastestInterval)
            .setMaxWaitTime(maxWaitTime);

        FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(appContext);
        try {
            // requestLocationUpdates throws SecurityException when location permission is missing.
            // Clearing the flag lets a later start try again.
            client.requestLocationUpdates(request, getPendingIntent(appContext));
        } catch (SecurityException e) {
            TSLog.logger.error(TSLog.error("PassiveLocationProvider SecurityException: " + e.getMessage()));
            running.set(false);
        }
    }

    public void stop() {
        // Only the caller that flips true to false unregisters.
        if (!running.compareAndSet(true, false)) return;

        TSLog.logger.info(TSLog.off("PassiveLocationProvider"));
        FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(appContext);
        client.removeLocationUpdates(getPendingIntent(appContext));

        // Clearing the reference means the first fix after the next start is not scored against a
        // position from before the stop.
        if (metricsEngine != null) metricsEngine.reset();
        if (filter != null) filter.reset();
        lastLocation = null;
    }

    /**
     * Used only for the start log; unknown codes print as UNKNOWN followed by the number.
     */
    public static String priorityName(int p) {
        switch (p) {
            case LocationRequest.PRIORITY_HIGH_ACCURACY:              return "HIGH_ACCURACY";
            case LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY:    return "BALANCED";
            case LocationRequest.PRIORITY_LOW_POWER:                  return "LOW_POWER";
            case LocationRequest.PRIORITY_NO_POWER:                   return "NO_POWER";
            default:                                                return "UNKNOWN(" + p + ")";
        }
    }
}
