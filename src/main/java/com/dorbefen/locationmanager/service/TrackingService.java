/*
 * Runs location tracking while the device is moving. start registers or removes fused location
 * updates. The updates arrive as a broadcast to FgsLaunchGate, which routes them back to
 * handleIntent. Each location then goes through a metrics engine and the tracking filter, and
 * accepted locations become TSLocation records that are dispatched and emitted as location events.
 * The static engine, filter and last location are shared by start, buildFilter and
 * onLocationResult, and they are reset together.
 */
package com.dorbefen.locationmanager.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.state.GeoState;
import com.dorbefen.locationmanager.core.LocationDispatcher;
import com.dorbefen.locationmanager.event.EventManager;
import com.dorbefen.locationmanager.event.LocationEvent;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.location.filter.LocationFilter;
import com.dorbefen.locationmanager.location.filter.LocationFilterResult;
import com.dorbefen.locationmanager.location.filter.LocationMetrics;
import com.dorbefen.locationmanager.location.filter.LocationMetricsEngine;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.Util;

import org.json.JSONException;

/**
 * Foreground tracking while moving: fused location updates, filtered, recorded and emitted as
 * {@code location} events.
 */
public class TrackingService extends AbstractService {

    /** Desired interval of the fused updates while moving. */
    public static final long UPDATE_INTERVAL_MS = 10_000L;

    /** The tracking filter; a new one for each moving period. */
    public static LocationMetricsEngine metricsEngine;
    /**
     * This is null until buildFilter runs and is null again after start(false); onLocationResult
     * rebuilds it when it finds it null.
     */
    public static LocationFilter filter;
    /** The last accepted location, the filter's previous fix. */
    public static volatile Location lastLocation;

    /**
     * The fused updates' registration: a broadcast to {@link FgsLaunchGate}, which routes its
     * {@code tracking} path back here.
     */
    public static PendingIntent getPendingIntent(Context context) {
        Context ctx = context.getApplicationContext();
        Intent intent = new Intent(ctx, FgsLaunchGate.class);
        // The fixed data URI and request code 0 make every call resolve to the same PendingIntent.
        // This lets removeLocationUpdates in start(false) cancel the registration made by an
        // earlier start(true), and FLAG_UPDATE_CURRENT updates that one intent instead of adding
        // another.
        intent.setData(Uri.parse("tslocationmanager://service/tracking"));
        return PendingIntent.getBroadcast(ctx, 0, intent, Util.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * The device takes the pace {@code isMoving}. Moving (and enabled): requests the fused updates
     * and starts the service in the foreground. Otherwise removes the updates and stops the service.
     */
    public static void start(Context context, boolean isMoving) {
        Context ctx = context.getApplicationContext();
        TSConfig config = TSConfig.getInstance(ctx);
        // isMoving is stored before any check, so the stored pace follows this call even when
        // tracking is disabled.
        config.setIsMoving(isMoving);
        FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(ctx);

        // A disabled config tears tracking down exactly as a stop would, even while the device is
        // moving.
        if (!isMoving || !config.getEnabled()) {
            TSLog.logger.info(TSLog.off("TrackingService"));
            client.removeLocationUpdates(getPendingIntent(ctx));
            // Clearing these means the next moving period starts with no previous fix.
            metricsEngine = null;
            filter = null;
            lastLocation = null;
            AbstractService.stop(ctx, TrackingService.class);
            return;
        }

        GeoState geo = config.geo();
        // For example, with a distanceFilter of 50 the request asks for an update about every 10
        // s, delivered only after 50 m of movement.
        LocationRequest request = new LocationRequest.Builder(geo.androidDesiredAccuracy(), UPDATE_INTERVAL_MS)
                .setMinUpdateDistanceMeters(geo.distanceFilter)
                .build();
        TSLog.logger.info(TSLog.on("TrackingService distanceFilter=" + geo.distanceFilter + "m"));
        // The filter is rebuilt before updates are requested, so the first delivery is judged by a
        // fresh engine with no previous location.
        buildFilter(config);
        // A missing location permission surfaces here as a synchronous SecurityException; failures
        // reported later reach only the listener, and the service is still started.
        try {
            client.requestLocationUpdates(request, getPendingIntent(ctx)).addOnFailureListener(e ->
                    TSLog.logger.warn(TSLog.warn("TrackingService: location updates failed: " + e.getMessage())));
        } catch (SecurityException e) {
            TSLog.logger.error(TSLog.error("TrackingService SecurityException: " + e.getMessage()));
            // Returning here skips the foreground start, so the service does not run without
            // updates registered.
            return;
        }
        // The StartResult is not checked; a refused background start is kept by AbstractService
        // for a later retry.
        AbstractService.startForegroundService(ctx, new Intent(ctx, TrackingService.class));
    }

    /**
     * Creates a new engine and filter from the current geo config and forgets the previous fix;
     * the class-level lock makes rebuilds run one at a time.
     */
    public static synchronized void buildFilter(TSConfig config) {
        metricsEngine = new LocationMetricsEngine(config.geo().filter);
        filter = new LocationFilter(LocationFilter.Type.Tracking);
        filter.configure(config);
        lastLocation = null;
    }

    @Override
    protected void handleIntent(Intent intent, Runnable done) {
        LocationResult result = TSLocationManager.extractResult(intent);
        if (result != null) {
            onLocationResult(result);
        }
        // In the foreground while moving; start(ctx, false) stops it.
        TSConfig config = TSConfig.getInstance(this);
        // This is checked after onLocationResult, which may itself have called start(false) and
        // switched tracking off.
        if (!config.getEnabled() || !config.getIsMoving()) {
            done.run();
        }
    }

    /** The locations of one fused-location delivery. */
    public void onLocationResult(LocationResult result) {
        Context ctx = getApplicationContext();
        TSConfig config = TSConfig.getInstance(ctx);
        // Deliveries after tracking ended: end the updates that are still registered.
        if (!config.getEnabled() || !config.getIsMoving()) {
            TSLog.logger.warn(TSLog.warn("TrackingService: location while not tracking <IGNORED>"));
            // start(false) also writes isMoving as false and clears the filter state, so later
            // deliveries take this same path.
            start(ctx, false);
            return;
        }
        // A filter left null by start(false), or by a new process after a restart, is rebuilt here
        // before it is used.
        if (filter == null) buildFilter(config);

        for (Location raw : result.getLocations()) {
            Location location = TSLocationManager.materializeExtras(raw);
            // The metrics are measured against the previous accepted fix and the configured
            // distance filter; when lastLocation is null, the engine gets no previous fix.
            LocationMetrics metrics = metricsEngine.computeFor(location, lastLocation, config.geo().distanceFilter);
            LocationFilterResult verdict = filter.evaluate(metrics);
            if (verdict.decision == LocationFilterResult.Decision.REJECTED) {
                TSLog.logger.warn(TSLog.warn("TrackingService REJECTED: " + location + " → " + verdict));
                continue;
            }
            // Only accepted locations move lastLocation forward, so a rejected fix never becomes
            // the reference for the next one.
            lastLocation = location;

            TSLocation tsLocation = new TSLocation(ctx, 1, location);
            try {
                LocationEvent event = LocationEvent.buildWithTSLocation(tsLocation);
                // If building the event throws, this location is neither dispatched nor emitted,
                // and the loop goes on with the next one.
                LocationDispatcher.getInstance(ctx).dispatch(tsLocation, true);
                EventManager.getInstance(ctx).emit("location", event);
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error("TrackingService JSONException: " + e.getMessage()), e);
            }
        }
    }
}
