package com.dorbefen.locationmanager.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.Granularity;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.dorbefen.locationmanager.core.LocationHistoryDAO;
import com.dorbefen.locationmanager.core.StationaryController;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.state.GeoState;
import com.dorbefen.locationmanager.event.LocationUpdate;
import com.dorbefen.locationmanager.event.SingleLocationResult;
import com.dorbefen.locationmanager.geofence.StationaryGeofenceMonitor;
import com.dorbefen.locationmanager.location.filter.LocationFilter;
import com.dorbefen.locationmanager.location.filter.LocationFilterResult;
import com.dorbefen.locationmanager.location.filter.LocationMetrics;
import com.dorbefen.locationmanager.location.filter.LocationMetricsEngine;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.scheduler.TSScheduleManager;
import com.dorbefen.locationmanager.util.TSEventBus;
import com.dorbefen.locationmanager.util.Util;
import com.dorbefen.locationmanager.workers.SingleLocationJob;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Significant-Location-Change (SLC) location provider.  Streams fused-provider updates
 * via PendingIntent to {@link SlcLocationReceiver} at the configured priority; the
 * smallest displacement is the configured {@code distanceFilter} while stationary and
 * {@code 0} while moving.
 *
 * <p>While moving, an EXIT geofence of {@code distanceFilter} metres is kept around the
 * motion position and a stop-timer one-shot drives the transition to stationary.  While
 * stationary, the {@link StationaryGeofenceMonitor} geofence is armed at the stop position.
 *
 * <p>Lifecycle:
 * <ol>
 *   <li>{@link #start()} — registers the SLC stream and event listeners</li>
 *   <li>{@link #stop()} — tears down all streams and zeroes state</li>
 *   <li>{@link #resumeMotionState(boolean)} — re-applies the stored motion state using a fresh fix</li>
 *   <li>{@link #requestMotionChange(boolean, TSCallback)} — explicit motion state override</li>
 *   <li>{@link #setDistanceFilter(float)} / {@link #setPriority(int)} — live reconfiguration</li>
 * </ol>
 */
@SuppressWarnings({"unused"})
public class SlcLocationProvider {

    public static final String ACTION_STATIONARY_CHECK = "SLC_STATIONARY_CHECK";

    /** How many distinct ghost coordinates to track (LRU eviction via ArrayDeque). */
    public static final int GHOST_HISTORY_SIZE = 20;
    /**
     * GPS accuracy above which a fix is considered "ghost-eligible".  Coordinates with hAcc
     * at or below this threshold are never tracked in the ghost history.  Prevents the ghost
     * history from poisoning itself with precise GPS coordinates that already pass through
     * the metrics pipeline.
     */
    public static final float GHOST_ACCURACY_THRESHOLD = 150f;

    /** Default location-request priority (balanced power). */
    public static final int DEFAULT_PRIORITY = Priority.PRIORITY_BALANCED_POWER_ACCURACY;

    public final Context context;
    public String locationUpdateListenerId;
    public String singleLocationListenerId;

    public final AtomicBoolean running = new AtomicBoolean(false);

    /** Location-request priority for the SLC stream. */
    public int priority = DEFAULT_PRIORITY;
    /** Minimum displacement (metres) between successive SLC stream fixes. */
    public float distanceFilter = DEFAULT_DISTANCE_FILTER;
    public LocationMetricsEngine metricsEngine;
    public LocationFilter        filter;

    /**
     * Known ghost/invalid coordinates.  Stored as {@code "lat,lng"} strings.
     * When a new low-accuracy fix arrives at a coordinate already in this set, it is
     * instantly discarded as a ghost.
     * LRU eviction via ArrayDeque keeps GHOST_HISTORY_SIZE entries maximum.
     */
    public final java.util.ArrayDeque<String> ghostCoordinates = new java.util.ArrayDeque<>(GHOST_HISTORY_SIZE);

    /**
     * Best accepted fix: the most accurate fix accepted by {@link #evaluateLocation}, or the
     * last non-ghost motion-change location.  Used as the previous-location input for
     * {@link LocationMetricsEngine}.
     */
    public volatile Location bestLocation;

    /** Position captured when motion-start geofence was last re-anchored. */
    public volatile Location movingGeofenceCenter;

    /**
     * Last fix seen while moving — used as the reference point for the stationary
     * displacement check.  When a new fix arrives more than {@code stationaryRadius}
     * metres from this point, the user has clearly moved and the stop-timer is reset.
     * Cleared when moving stops.
     */
    public volatile Location anchorLocation;

    /**
     * Ghost-snap guard: true while waiting for a real (hAcc &lt; {@link #GHOST_ACCURACY_THRESHOLD})
     * GPS fix after receiving a high-inaccuracy ghost anchor during a motion-change event.
     * When true, no transition to stationary is committed until a real fix arrives or the
     * {@link #PENDING_STATIONARY_TIMEOUT_MS} timer fires.
     */
    public volatile boolean pendingStationary = false;

    /** True while the pending-stationary timeout commits its fallback, which may be a ghost. */
    private volatile boolean pendingStationaryExpired = false;

    /** Handler for the pending-stationary timeout — fires on the main thread. */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public Runnable pendingStationaryRunnable;
    public final StationaryGeofenceMonitor stationaryGeofenceMonitor;

    // ------------------------------------------------------------------ //
    //  Singleton
    // ------------------------------------------------------------------ //

    public static volatile SlcLocationProvider instance;

    public static synchronized SlcLocationProvider getInstance(Context ctx) {
        if (instance == null) instance = new SlcLocationProvider(ctx);
        return instance;
    }

    public SlcLocationProvider(Context ctx) {
        this.context = ctx.getApplicationContext();
        stationaryGeofenceMonitor = new StationaryGeofenceMonitor(context, StationaryGeofenceMonitor.SLC_REQUEST_ID);
    }

    // ------------------------------------------------------------------ //
    //  Public API
    // ------------------------------------------------------------------ //

    /**
     * Start streaming location fixes.  Registers {@code FLP.requestLocationUpdates}
     * with the current priority and distanceFilter, and subscribes to location-update
     * and single-location events.
     */
    public void start() {
        // The compare-and-set makes a second start() a no-op, so there is no duplicate stream or
        // duplicate listeners.
        if (!running.compareAndSet(false, true)) {
            TSLog.logger.debug("SlcLocationProvider already running");
            return;
        }
        final TSConfig cfg = TSConfig.getInstance(context);
        // Full location processing pipeline: metrics engine + tracking filter.
        metricsEngine = new com.dorbefen.locationmanager.location.filter.LocationMetricsEngine(cfg.geo().filter);
        filter        = new com.dorbefen.locationmanager.location.filter.LocationFilter(
                com.dorbefen.locationmanager.location.filter.LocationFilter.Type.Tracking);
        filter.configure(cfg);
        filter.setPolicy(com.dorbefen.locationmanager.location.filter.LocationFilterPolicy.Conservative);
        // An accuracy threshold of 0.0 leaves rejection to the metrics-based policy inside the
        // filter.
        filter.setAccuracyThreshold(0.0); // no accuracy gate, only metrics gate

        // If registration fails, the running flag is reset and no event listeners are attached, so
        // a later start() can try again.
        if (!startLocationUpdates()) {
            running.set(false);
            return;
        }
        // The passive stream runs with SLC: its fixes re-centre the moving geofence.
        PassiveLocationProvider.getInstance(context).start();

        locationUpdateListenerId = TSEventBus.get().on("locationUpdate", event -> {
            if (!(event instanceof LocationUpdate)) return;
            onLocationUpdate(((LocationUpdate) event).location);
        });

        singleLocationListenerId = TSEventBus.get().on("singleLocation", event -> {
            if (!(event instanceof SingleLocationResult)) return;
            final SingleLocationResult result = (SingleLocationResult) event;
            // action 1 = motion-change
            if (!running.get() || result.action != 1) return;
            // If the extras are missing, the defaults are moving=true and persist=false.
            final boolean moving = result.inputData.getBoolean(EXTRA_IS_MOVING, true);
            final boolean persist = result.inputData.getBoolean(EXTRA_PERSIST, false);

            if (!moving && result.location != null) {
                // Reject locations older than 5 minutes and reschedule the stop-timer.
                final long age = System.currentTimeMillis() - result.location.getTime();
                // Only stationary requests with a location are checked for age. Moving requests
                // and null locations go straight to handleMotionChange.
                if (age > STALE_FIX_AGE_MS) {
                    TSLog.logger.warn(TSLog.warn(
                            "SLC stationary check: rejecting stale fix (age="
                            + (age / 1000) + "s > " + (STALE_FIX_AGE_MS / 1000) + "s) — rescheduling"));
                    // Rescheduling restarts the full stop-timer instead of committing with an old
                    // position.
                    scheduleStationaryCheck();
                    return;
                }
            }
            handleMotionChange(result.location, moving, persist);
        });
    }

    // ── Timing constants ──────────────────────────────────────────────── //
    /** Desired interval between fused-provider fixes (ms). */
    public static final long UPDATE_INTERVAL_MS = 30_000L;
    /** Fastest rate the FusedLocationProvider may deliver fixes (ms). */
    public static final long FASTEST_INTERVAL_MS = 10_000L;
    /** Maximum time FLP may batch fixes before delivering (ms). */
    public static final long MAX_REQUEST_WAIT_MS = 60_000L;
    /**
     * Maximum age (ms) of a cached last-location fix used for a motion-state transition
     * when getCurrentLocation() fails entirely and we fall back to getLastLocation().
     * Fixes older than this are discarded; the isMoving state is updated without firing
     * a synthetic location event so the app is driven by the next real GPS fix.
     */
    public static final long LAST_LOCATION_MAX_AGE_MS = 60_000L;
    /**
     * Maximum age (ms) of a fix delivered by the stationary one-shot.  Older fixes are
     * treated as cached rather than fresh and the stop-timer is rescheduled.
     */
    public static final long STALE_FIX_AGE_MS = 300_000L; // 5 min
    /**
     * Maximum time (ms) to remain in pending-stationary mode waiting for a real GPS fix
     * after receiving a ghost anchor.  After this elapses the fallback location (if any) is
     * committed and the state transitions to stationary regardless of accuracy.
     */
    public static final long PENDING_STATIONARY_TIMEOUT_MS = 30_000L;   // 30 seconds



    /** Stop receiving all location updates and remove all passive geofences. */
    public void stop() {
        // The compare-and-set makes stop() idempotent; teardown runs only once per start().
        if (!running.compareAndSet(true, false)) return;
        TSLog.logger.info(TSLog.off("SlcLocationProvider"));

        if (locationUpdateListenerId != null) {
            TSEventBus.get().off("locationUpdate", locationUpdateListenerId);
            locationUpdateListenerId = null;
        }
        if (singleLocationListenerId != null) {
            TSEventBus.get().off("singleLocation", singleLocationListenerId);
            singleLocationListenerId = null;
        }

        stopLocationUpdates();
        PassiveLocationProvider.getInstance(context).stop();
        disarmStationaryGeofence();
        removeMovingGeofence();
        TSScheduleManager.getInstance(context).cancelOneShot(ACTION_STATIONARY_CHECK);
        StationaryController.stop(context);

        if (metricsEngine != null) metricsEngine.reset();
        if (filter        != null) filter.reset();

        cancelPendingStationary();

        // The pending flag is cleared by cancelPendingStationary above.
        anchorLocation      = null;
        bestLocation        = null;
        movingGeofenceCenter = null;
        ghostCoordinates.clear();
    }

    public boolean isRunning() { return running.get(); }

    /**
     * Explicitly request a motion-state change, committed with a fresh location fix.
     *
     * @param moving true → set state to MOVING; false → set to STATIONARY.
     */
    public void requestMotionChange(final boolean moving, final TSCallback callback) {
        requestMotionChange(moving, true, callback);
    }

    /**
     * Re-apply the stored isMoving state, committed with a fresh location fix.
     *
     * @param persist whether the motion-change location is persisted.
     */
    public void resumeMotionState(final boolean persist) {
        // Use TSConfig state as the persistent mode marker.
        requestMotionChange(TSConfig.getInstance(context).getIsMoving(), persist, null);
    }

    /**
     * Fetch a current high-accuracy fix and commit the motion change with it.  Falls back
     * to the last known location when no current fix can be obtained.
     */
    public void requestMotionChange(final boolean isMoving, final boolean persist, final TSCallback callback) {
        // This runs whether or not the provider is running. handleMotionChange then re-registers
        // the stream only if running.
        final FusedLocationProviderClient fused = LocationServices.getFusedLocationProviderClient(context);
        final CancellationTokenSource source = new CancellationTokenSource();
        final CurrentLocationRequest request = new CurrentLocationRequest.Builder()
                .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                .setGranularity(Granularity.GRANULARITY_FINE)
                .setMaxUpdateAgeMillis(0L)
                .setDurationMillis(30_000L)
                .build();
        try {
            fused.getCurrentLocation(request, source.getToken())
                    .addOnSuccessListener(location -> {
                        if (location != null) {
                            handleMotionChange(location, isMoving, persist);
                            notifyCallback(callback);
                            return;
                        }
                        TSLog.logger.warn(TSLog.warn("SlcLocationProvider.requestMotionChange: getCurrentLocation returned null; falling back to getLastLocation"));
                        requestLastLocation(fused, isMoving, persist, callback);
                    })
                    .addOnFailureListener(e -> {
                        TSLog.logger.warn(TSLog.warn("SlcLocationProvider.requestMotionChange: getCurrentLocation failure: "
                                + e.getMessage() + "; falling back to getLastLocation"));
                        requestLastLocation(fused, isMoving, persist, callback);
                    });
        } catch (SecurityException e) {
            TSLog.logger.error(TSLog.error("SlcLocationProvider.requestMotionChange SecurityException: " + e.getMessage()));
            requestLastLocation(fused, isMoving, persist, callback);
        }
    }

    /**
     * Fallback for {@link #requestMotionChange(boolean, boolean, TSCallback)}: commits the motion
     * change with the last known location if it is fresh enough; otherwise only the stored
     * isMoving state is updated.
     */
    public final void requestLastLocation(final FusedLocationProviderClient client, final boolean isMoving,
                                          final boolean persist, final TSCallback callback) {
        try {
            client.getLastLocation().addOnSuccessListener(location -> {
                if (location != null) {
                    final long age = System.currentTimeMillis() - location.getTime();
                    // If the fix is older than 60 s, only the stored state changes. No location is
                    // processed and no geofence or timer is changed.
                    if (age > LAST_LOCATION_MAX_AGE_MS) {
                        TSLog.logger.warn(TSLog.warn("SlcLocationProvider.requestMotionChange: getLastLocation stale (age="
                                + (age / 1000) + "s); isMoving state updated without event"));
                        TSConfig.getInstance(context).setIsMoving(isMoving);
                    } else {
                        handleMotionChange(location, isMoving, persist);
                    }
                } else {
                    TSLog.logger.warn(TSLog.warn("SlcLocationProvider.requestMotionChange: no location available; isMoving state updated without event"));
                    TSConfig.getInstance(context).setIsMoving(isMoving);
                }
                // The callback is posted on every path, including when no location was found, so
                // success here means "handled", not "fix obtained".
                notifyCallback(callback);
            }).addOnFailureListener(e -> {
                TSLog.logger.error(TSLog.error("SlcLocationProvider.requestMotionChange: getLastLocation failure: "
                        + e.getMessage()));
                TSConfig.getInstance(context).setIsMoving(isMoving);
                notifyCallback(callback);
            });
        } catch (SecurityException e) {
            TSLog.logger.error(TSLog.error("SlcLocationProvider.requestMotionChange: getLastLocation SecurityException: "
                    + e.getMessage()));
            TSConfig.getInstance(context).setIsMoving(isMoving);
            notifyCallback(callback);
        }
    }

    /** Update the minimum displacement filter and reconfigure if currently running. */
    public void setDistanceFilter(float metres) {
        // Exact float equality avoids re-registering when the value is unchanged.
        if (this.distanceFilter == metres) return;
        this.distanceFilter = metres;
        if (running.get()) startLocationUpdates();
    }

    /** Update the location priority and reconfigure if currently running. */
    public void setPriority(int priority) {
        if (this.priority == priority) return;
        this.priority = priority;
        if (running.get()) startLocationUpdates();
    }

    public float getDistanceFilter() { return distanceFilter; }
    public int   getPriority()       { return priority; }

    /** Reconfigures SLC using the current configured GeoState. */
    public void configureFromGeoState(@NonNull final GeoState geo) {
        final int p = geo.androidDesiredAccuracy();
        // Never go below the default SLC distance filter.
        final float df = Math.max(geo.distanceFilter, DEFAULT_DISTANCE_FILTER);
        setPriority(p);
        setDistanceFilter(df);
    }

    // ------------------------------------------------------------------ //
    //  Location updates
    // ------------------------------------------------------------------ //

    /**
     * Start receiving location updates from the fused provider.
     *
     * @return true if updates were successfully registered; false on a SecurityException.
     */
    public final boolean startLocationUpdates() {
        // Removing first keeps a single registration on the shared PendingIntent when priority or
        // displacement changes.
        stopLocationUpdates();

        final FusedLocationProviderClient fused =
                LocationServices.getFusedLocationProviderClient(context);

        final LocationRequest req = LocationRequest.create()
                .setPriority(priority)
                .setSmallestDisplacement(getEffectiveDistanceFilter())
                .setInterval(UPDATE_INTERVAL_MS)
                .setFastestInterval(FASTEST_INTERVAL_MS)
                .setMaxWaitTime(MAX_REQUEST_WAIT_MS);

        try {
            TSLog.logger.info(TSLog.on("SlcLocationProvider " + priorityName(priority) +
                    " df=" + getEffectiveDistanceFilter() + "m"));
            // Reusing the same PendingIntent with FLAG_UPDATE_CURRENT means re-registration
            // replaces the earlier request instead of adding another.
            fused.requestLocationUpdates(req, getPendingIntent(context));
            return true;
        } catch (SecurityException e) {
            // Permission revoked: return false so the caller can fail gracefully.
            TSLog.logger.error(TSLog.error("SlcLocationProvider.requestLocationUpdates SecurityException: " + e.getMessage()));
            return false;
        }
    }

    public final void stopLocationUpdates() {
        LocationServices.getFusedLocationProviderClient(context)
                .removeLocationUpdates(getPendingIntent(context));
    }

    // ------------------------------------------------------------------ //
    //  Location processing
    // ------------------------------------------------------------------ //

    /**
     * Fast-path called for every FLP location update delivered to {@link SlcLocationReceiver}.
     * Feeds the fix through the metrics engine and filter — silently discarding
     * overlapping-accuracy noise, repeated ghost coordinates and filter rejections.
     *
     * <p>Accepted fixes replace {@link #bestLocation} when more accurate.  Noise rejections
     * run {@link #checkStationaryBackstop}.</p>
     *
     * @param location the raw FLP location.
     * @return true if the fix passed the metrics/filter gate; false if it was discarded.
     */
    public boolean evaluateLocation(@Nullable final Location location) {
        if (location == null) return false;
        // Returning true before start() has built the pipeline lets the fix through unchecked.
        // Callers see "accepted", not "rejected", during that window.
        if (metricsEngine == null || filter == null) return true; // not yet ready

        final LocationMetrics metrics = metricsEngine.computeFor(location, bestLocation, distanceFilter);

        // Overlapping accuracy-circle noise gate.
        // When two fixes' accuracy circles overlap, their distance is within measurement noise
        // — we cannot distinguish real movement from a WiFi ↔ cell-tower tech-flip.  Reject
        // silently.  The ratio < 10 guard prevents the gate from firing when one circle is
        // pathologically large.
        if (bestLocation != null && metrics.accuracyCurrent > 0 && metrics.accuracyPrev > 0) {
            // No meaningful movement (raw == 0): identical coordinates on both fixes.
            if (metrics.raw == 0) {
                TSLog.logger.debug(TSLog.warn("SLC NOISE (exact duplicate, raw=0): hAcc=" +
                        String.format("%.1f", metrics.accuracyCurrent) + "m"));
                checkStationaryBackstop();
                return false;
            }
            final double maxHAcc = Math.max(metrics.accuracyCurrent, metrics.accuracyPrev);
            final double minHAcc = Math.min(metrics.accuracyCurrent, metrics.accuracyPrev);
            // ratio < 10: circles roughly same order of magnitude
            if (maxHAcc / minHAcc < 10.0) {
                final double sumRadii = metrics.accuracyCurrent + metrics.accuracyPrev;
                // Example: hAccs of 40 m and 60 m give sumRadii = 100 m, so a raw displacement of
                // 80 m is treated as noise and rejected.
                if (metrics.raw < sumRadii) {
                    TSLog.logger.debug(TSLog.warn("SLC NOISE (overlapping accuracy circles): raw=" +
                            String.format("%.1f", metrics.raw) + "m < sumRadii=" +
                            String.format("%.1f", sumRadii) + "m (hAccs " +
                            String.format("%.1f/%.1f", metrics.accuracyCurrent, metrics.accuracyPrev) + ")"));
                    checkStationaryBackstop();
                    return false;
                }
            }
        }

        // Ghost-coordinate gate.
        // If this low-accuracy (hAcc > GHOST_ACCURACY_THRESHOLD) coordinate has been seen
        // before, reject instantly without reaching the filter.
        // Only applied above the accuracy threshold to avoid poisoning the history with
        // precise GPS coordinates that already pass through metrics normally.
        final String coordKey = location.getLatitude() + "," + location.getLongitude();
        if (location.getAccuracy() > GHOST_ACCURACY_THRESHOLD && ghostCoordinates.contains(coordKey)) {
            TSLog.logger.warn(TSLog.warn("SLC NOISE (ghost coordinate, seen before): " + coordKey +
                    ", hAcc=" + String.format("%.1f", location.getAccuracy()) + "m"));
            return false;
        }

        final LocationFilterResult result = filter.evaluate(metrics);

        if (result.decision == LocationFilterResult.Decision.REJECTED) {
            TSLog.logger.warn(TSLog.warn("SLC REJECTED: " + location + " metrics=" + metrics + " → " + result));
            return false;
        }

        // Fix accepted — update best position.
        if (bestLocation == null || location.getAccuracy() < bestLocation.getAccuracy()) {
            bestLocation = location;
        }

        // Ghost coordinate learning:
        // A fix with hAcc > GHOST_ACCURACY_THRESHOLD that passes the filter represents a low-quality
        // anchor.  Record its coordinates so that if we ever see the exact same coordinates again,
        // we reject it instantly.  LRU eviction via ArrayDeque keeps maximum GHOST_HISTORY_SIZE entries.
        // NOTE: We do NOT check ghostCoordinates.contains() here — duplicates are already rejected
        // by the ghost-coordinate gate above.  All entries reaching this block are brand-new ghosts.
        if (location.getAccuracy() > GHOST_ACCURACY_THRESHOLD) {
            // Evicting before adding keeps the deque at or below GHOST_HISTORY_SIZE. With 20
            // entries, the oldest is dropped and the new key goes last, so eviction is by
            // insertion order, not by last hit.
            if (ghostCoordinates.size() >= GHOST_HISTORY_SIZE) ghostCoordinates.pollFirst();
            ghostCoordinates.addLast(coordKey);
            TSLog.logger.debug(TSLog.notice("SLC ghost candidate recorded: " + coordKey +
                    ", hAcc=" + String.format("%.1f", location.getAccuracy()) + "m"));
        }

        return true;
    }

    /**
     * Called for every location-update event.
     *
     * <ul>
     *   <li><b>MOVING, pending-stationary</b>: an accurate fix commits the stationary
     *       transition; displacement beyond the stationary radius cancels it.</li>
     *   <li><b>MOVING</b>: maintains {@link #anchorLocation} and (re)schedules the stop-timer
     *       whenever the user moves beyond the stationary radius.</li>
     *   <li><b>STATIONARY</b>: re-anchors the stationary geofence to a more accurate fix.</li>
     * </ul>
     */
    public final void onLocationUpdate(@Nullable final Location location) {
        if (location == null) return;

        final TSConfig cfg = TSConfig.getInstance(context);
        final boolean isMoving = cfg.getIsMoving();

        if (isMoving) {
            // An accurate fix while pending-stationary resolves the wait immediately.
            if (pendingStationary) {
                // A missing accuracy never resolves the wait. Accuracy exactly at 150 m also
                // fails, because the test is strictly less than.
                if (location.hasAccuracy() && location.getAccuracy() < GHOST_ACCURACY_THRESHOLD) {
                    cancelPendingStationary();
                    TSLog.logger.debug(TSLog.notice("SlcLocationProvider.onLocationUpdate: pending-stationary resolved" +
                            " hAcc=" + String.format("%.1f", location.getAccuracy()) + "m @ " +
                            location.getLatitude() + "," + location.getLongitude()));
                    // Commit the stationary transition immediately from this fix.
                    handleMotionChange(location, false, true);
                    return;
                }

                // Non-GPS ghost coordinate repeat — cancel pending-stationary if physical
                // displacement exceeds the stationary radius.
                final float stationaryRadius = cfg.geo().stationaryRadius;
                // A stationaryRadius of 0 or below falls back to 150 m. The same rule is applied
                // again in the non-pending branch below.
                final float radius           = stationaryRadius > 0 ? stationaryRadius : DEFAULT_STATIONARY_RADIUS;

                // With no anchor, pending cannot be cancelled by displacement. Only the timer or
                // an accurate fix ends it.
                if (anchorLocation != null && location.distanceTo(anchorLocation) > radius) {
                    cancelPendingStationary();
                    TSLog.logger.debug(TSLog.notice("SlcLocationProvider.onLocationUpdate: pending-stationary cancelled — " +
                            "movement detected (" +
                            String.format("%.0f", location.distanceTo(anchorLocation)) + "m)"));
                }
            } else {
                final Location anchor = anchorLocation;
                if (anchor == null) {
                    // First accepted fix after motion-start — set anchor, start stop-timer
                    anchorLocation = location;
                    scheduleStationaryCheck();
                } else {
                    final float stationaryRadius = cfg.geo().stationaryRadius;
                    final float radius           = stationaryRadius > 0 ? stationaryRadius : DEFAULT_STATIONARY_RADIUS;

                    // Example: with radius 150 m, a fix 120 m from the anchor leaves the timer
                    // running, while a fix 160 m away moves the anchor and restarts the full
                    // stopTimeout.
                    if (location.distanceTo(anchor) > radius) {
                        // User moved — advance anchor, reset stop-timer
                        anchorLocation = location;
                        scheduleStationaryCheck();
                    }
                    // else: within stationary radius — stop-timer keeps running toward stopTimeout
                }
            }
        } else {
            // Re-anchor the stationary geofence to a better-accuracy fix.
            final Location gc = stationaryGeofenceMonitor.getCenter();
            if (gc != null && location.hasAccuracy()) {
                final float hAcc = location.getAccuracy();
                // The new fix must be both below the ghost threshold and at least 1 m more
                // accurate. This stops re-arming on tiny accuracy changes such as 30.0 m to 29.5
                // m.
                if (hAcc < GHOST_ACCURACY_THRESHOLD && hAcc < gc.getAccuracy() - 1f) {
                    TSLog.logger.debug(TSLog.notice("SlcLocationProvider.onLocationUpdate: stationary geofence re-anchored" +
                            " hAcc " + String.format("%.1f", gc.getAccuracy()) + "m" +
                            " → " + String.format("%.1f", hAcc) + "m @ " +
                            location.getLatitude() + "," + location.getLongitude()));
                    // Disarming before arming replaces the geofence instead of stacking a second
                    // one at the new centre.
                    disarmStationaryGeofence();
                    stationaryGeofenceMonitor.arm(location);
                    if (bestLocation == null || hAcc < bestLocation.getAccuracy()) {
                        bestLocation = location;
                    }
                }
            }
        }
    }

    /**
     * Core motion-change handler.  Writes the new isMoving state, reconfigures the stream,
     * processes {@code location} through {@link SlcLocationProcessor} and swaps between the
     * moving and stationary geofences.
     *
     * @param location fix to process; if null a last known position is used for a
     *                 stationary transition, otherwise the transition is deferred
     */
    public final void handleMotionChange(
            @Nullable Location location,
            final boolean isMoving,
            final boolean persist
    ) {
        // This is called before the null check below, so it receives null whenever the caller
        // passes no location.
        TSLocationManager.materializeExtras(location);

        // ── Fresh motion-start always cancels any pending stationary ────── //
        if (isMoving && pendingStationary) {
            cancelPendingStationary();
            TSLog.logger.debug(TSLog.notice("SlcLocationProvider.handleMotionChange: pending-stationary cancelled — motion-start"));
        }

        // ── TIERED LOCATION PRIORITY (anti-poison) ──────────────────────── //
        // Never fabricate a phantom fix.
        // Priority order for a stationary transition (use first non-null):
        //   1. bestLocation         — real fix accumulated during this movement session.
        //   2. movingGeofenceCenter — position the motion-start geofence was anchored to.
        //   3. null                 — defer the transition.
        // When location is null the null-guard below defers the transition entirely;
        // the pending-stationary timer or next FLP fix will commit when a real position exists.
        if (location == null) {
            if (!isMoving) {
                // Moving → stationary transition only. Use last known good position.
                location = (bestLocation != null) ? bestLocation : movingGeofenceCenter;
                if (location != null) {
                    final long ageMs = System.currentTimeMillis() - location.getTime();
                    TSLog.logger.debug(TSLog.notice("SlcLocationProvider.handleMotionChange: no fresh fix; using last known position" +
                            " (age=" + (ageMs / 1_000) + "s) for stationary transition"));
                }
            }
            // If still null here, defer the transition entirely rather than
            // fabricating a position.
            if (location == null) {
                TSLog.logger.warn(TSLog.warn("SlcLocationProvider.handleMotionChange: no location;" +
                        " transition deferred"));
                return;
            }
        }

        // ── Ghost anchor → enter pending-stationary mode ─────────────────  //
        // A known low-accuracy ghost coordinate must never be used as the authoritative
        // position for a stationary transition.  Hold the isMoving change until a real GPS
        // fix arrives or PENDING_STATIONARY_TIMEOUT_MS elapses.
        if (!isMoving && !pendingStationaryExpired && isGhostLocation(location)) {
            // A second ghost motion-change while already pending does not restart the 30 s timer,
            // so the original deadline holds.
            if (!pendingStationary) {
                pendingStationary = true;
                // startPendingStationary sets pendingStationary itself. The assignment just above
                // is repeated there, and cancelPendingStationary inside it would clear it briefly
                // before it is set again.
                startPendingStationary(persist);
                TSLog.logger.debug(TSLog.notice("SlcLocationProvider.handleMotionChange: ghost anchor detected hAcc=" +
                        String.format("%.1f", location.getAccuracy()) + "m — entering pending-stationary (awaiting GPS fix)"));
            }
            return;
        }

        // ── Commit state change ───────────────────────────────────────────  //
        // Write isMoving=<target> BEFORE processing the location so that the
        // processor reads the NEW state.
        final TSConfig cfg = TSConfig.getInstance(context);
        // isMoving must be written before startLocationUpdates() and
        // SlcLocationProcessor.process(). Both read the stored state: the first through
        // getEffectiveDistanceFilter(), the second for the new motion state.
        cfg.setIsMoving(isMoving);

        // ── Reconfigure SLC stream for new state ──────────────────────── //
        // Must be called AFTER setIsMoving() (above) so that getEffectiveDistanceFilter()
        // returns the correct value.
        if (running.get()) {
            // Re-registering here switches the smallest displacement between 0 (moving) and
            // distanceFilter (stationary).
            startLocationUpdates();
        }

        // Reset metrics/filter for the new state before evaluating this fix
        if (metricsEngine != null) metricsEngine.onMotionChange(isMoving);
        if (filter        != null) filter.onMotionChange(isMoving);

        // ── Process via SlcLocationProcessor ─────────────────────────── //
        // Event type 0 = motion-change.
        SlcLocationProcessor.process(
                context, location,
                0,
                persist
        );

        // Only advance bestLocation if this fix is not a ghost. A poisoned bestLocation as
        // the previous location in LocationMetricsEngine corrupts the bearing/distance
        // computation for every subsequent metrics tick.
        if (!isGhostLocation(location)) {
            bestLocation = location;
        }

        if (isMoving) {
            disarmStationaryGeofence();
            startMovingGeofence(location);

            // Set anchor to the motion-change position — reference for displacement checks —
            // and start the stop-timer.
            anchorLocation = location;
            scheduleStationaryCheck();

            StationaryController.stop(context);
        } else {
            armStationaryGeofence(location);
            removeMovingGeofence();
            // Clearing the anchor makes the next moving session start fresh. The first fix after
            // motion-start in onLocationUpdate sets the anchor again and schedules the timer.
            anchorLocation = null;
            movingGeofenceCenter = null;

            // The stop-timer is cancelled only after the stationary geofence is armed, so a stale
            // one-shot cannot enqueue another stationary transition.
            TSScheduleManager.getInstance(context).cancelOneShot(ACTION_STATIONARY_CHECK);
            StationaryController.start(context);
        }
    }


    // ------------------------------------------------------------------ //
    //  Passive stationary geofence management
    // ------------------------------------------------------------------ //

    /** Arm the stationary geofence at the given position. */
    public final void armStationaryGeofence(@NonNull Location position) {
        stationaryGeofenceMonitor.arm(position);
    }

    public final void disarmStationaryGeofence() {
        stationaryGeofenceMonitor.disarm();
    }

    // ------------------------------------------------------------------ //
    //  Moving geofence management
    // ------------------------------------------------------------------ //

    /**
     * Register an EXIT geofence of {@code distanceFilter} metres at the given position,
     * replacing any existing moving geofence.  The geofence never expires.
     */
    public void startMovingGeofence(@Nullable Location location) {
        if (location == null) return;
        movingGeofenceCenter = location;
        TSLog.logger.debug(TSLog.on("SLC moving geofence @ " +
                location.getLatitude() + "," + location.getLongitude() +
                " radius=" + distanceFilter + "m"));

        final Geofence geofence = new Geofence.Builder()
                .setRequestId(MOVING_GEOFENCE_REQUEST_ID)
                .setCircularRegion(
                        location.getLatitude(),
                        location.getLongitude(),
                        distanceFilter)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();

        final GeofencingRequest req = new GeofencingRequest.Builder()
                .addGeofence(geofence)
                .setInitialTrigger(0)
                .build();

        final GeofencingClient client =
                LocationServices.getGeofencingClient(context.getApplicationContext());
        try {
            // The old registration is removed before adding so the fixed request ID is re-centred,
            // not duplicated.
            client.removeGeofences(getMovingGeofencePendingIntent(context));
            client.addGeofences(req, getMovingGeofencePendingIntent(context));
        } catch (SecurityException e) {
            TSLog.logger.error(TSLog.error("SlcLocationProvider.startMovingGeofence SecurityException: " + e.getMessage()));
        }
    }

    /** Remove the <em>moving</em> passive EXIT geofence (never the stationary geofence). */
    public void removeMovingGeofence() {
        TSLog.logger.debug(TSLog.off("SLC moving geofence"));
        final GeofencingClient client =
                LocationServices.getGeofencingClient(context.getApplicationContext());
        client.removeGeofences(getMovingGeofencePendingIntent(context));
    }

    /**
     * Re-center the passive moving geofence if the user has drifted far enough to
     * warrant an update.  Threshold is {@code distanceFilter / 2} so the geofence
     * stays tight around the user's current position during extended movement.
     */
    public void maybeRecenterMovingGeofence(@Nullable Location location) {
        if (location == null) return;
        if (!TSConfig.getInstance(context).getIsMoving()) return;

        final Location center = movingGeofenceCenter;
        if (center == null) return;

        // Example: with distanceFilter 250, a move of 125 m or more re-centres the geofence.
        final float threshold = distanceFilter / 2f;
        final float d = location.distanceTo(center);
        // Equal to the threshold counts as far enough, since only d < threshold returns early.
        if (d < threshold) return;

        TSLog.logger.debug(TSLog.notice("SLC passive re-center: d=" +
                String.format("%.1f", d) + "m > " + String.format("%.0f", threshold) + "m threshold"));
        // Replace the current moving geofence with a fresh one at the new position.
        startMovingGeofence(location);
    }

    // ------------------------------------------------------------------ //
    //  Stop-timer one-shot handler
    // ------------------------------------------------------------------ //

    /** Minimum stop-timer (minutes) for the SLC path. */
    public static final long MIN_STOP_TIMEOUT_MINUTES = 20L;

    /**
     * Schedule (or re-schedule) the stop-timer one-shot.
     *
     * <p>Called every time the user arrives at a new position more than
     * {@code stationaryRadius} metres from the last anchor.  When the user stays
     * within the stationaryRadius, the existing timer is NOT reset so the countdown
     * toward stopTimeout continues uninterrupted.
     *
     * <p>Uses {@code exact=true} so the alarm fires at the configured time.
     */
    public final void scheduleStationaryCheck() {
        final TSScheduleManager mgr = TSScheduleManager.getInstance(context);
        // Cancelling first means each call restarts the countdown from now instead of adding a
        // second alarm.
        mgr.cancelOneShot(ACTION_STATIONARY_CHECK);

        final long stopTimeout = TSConfig.getInstance(context).geo().stopTimeout;
        // A stopTimeout of 0 or less disables the stop-timer entirely. Any previous one-shot has
        // already been cancelled above.
        if (stopTimeout <= 0) return;

        // Clamp to the 20-minute minimum.
        final long effectiveTimeout = Math.max(stopTimeout, MIN_STOP_TIMEOUT_MINUTES);
        final long delayMs = effectiveTimeout * 60_000L;
        mgr.oneShot(ACTION_STATIONARY_CHECK, delayMs, true);
    }

    public final void cancelStationaryCheck() {
        TSScheduleManager.getInstance(context).cancelOneShot(ACTION_STATIONARY_CHECK);
    }

    /**
     * Called when the stop-timer fires.  If still moving, enqueues a motion-change
     * {@link SingleLocationJob} that transitions to stationary.
     */
    public void onStationaryCheck() {
        final TSConfig cfg = TSConfig.getInstance(context);
        // If the stop-timer fires after the state is already stationary, it does nothing.
        if (!cfg.getIsMoving()) return; // already stationary — nothing to do

        TSLog.logger.info(TSLog.notice("SLC stationary check — transitioning to stationary"));
        // action 1 = motion-change
        SingleLocationJob.enqueue(context, 1,
                new androidx.work.Data.Builder()
                        .putBoolean(EXTRA_IS_MOVING, false)
                        .putBoolean(EXTRA_PERSIST, true)
                        .build()
        );
    }

    /**
     * Backstop run when a fix is rejected as noise.  If still moving and the location
     * journal shows no accepted movement for {@code stopTimeout} minutes (at least 5),
     * enqueues a motion-change {@link SingleLocationJob} that transitions to stationary.
     */
    public final void checkStationaryBackstop() {
        if (!running.get()) return;
        final TSConfig cfg = TSConfig.getInstance(context);
        if (!cfg.getIsMoving()) return; // already stationary — nothing to do

        // Check journal-based staleness: if no moving location has been accepted in
        // stopTimeout minutes, the user has been stationary long enough.
        final java.util.List<android.location.Location> recent =
                LocationHistoryDAO.getInstance(context).getRecent(86_400_000L, 1);
        // The journal is read for the last 24 h, one entry at most. No entry means no backstop.
        if (recent.isEmpty()) return; // no data — don't fire spuriously

        final long staleMs  = System.currentTimeMillis() - recent.get(0).getTime();
        // The backstop floor is 5 minutes, unlike the 20-minute floor on the stop-timer. Example:
        // stopTimeout 3 gives 300,000 ms.
        final long stopMs   = Math.max(cfg.geo().stopTimeout, 5L) * 60_000L;

        if (staleMs < stopMs) return; // journal fresh — normal cycle is handling it

        TSLog.logger.info(TSLog.notice(
                "SLC stationary backstop: no accepted movement in " +
                (staleMs / 60_000) + "min (journal stale) — transitioning to stationary"));

        // action 1 = motion-change
        SingleLocationJob.enqueue(context, 1,
                new androidx.work.Data.Builder()
                        .putBoolean(EXTRA_IS_MOVING, false)
                        .putBoolean(EXTRA_PERSIST, true)
                        .build()
        );
    }

    // ------------------------------------------------------------------ //
    //  Ghost-snap pending-stationary
    // ------------------------------------------------------------------ //

    /**
     * Enter pending-stationary mode and schedule a timer that fires after
     * {@link #PENDING_STATIONARY_TIMEOUT_MS}.  On expiry the stationary transition is
     * committed with {@link #bestLocation}, or {@link #movingGeofenceCenter} when there is
     * no best location.
     */
    public final void startPendingStationary(final boolean persist) {
        // This clears any earlier runnable so that only one timeout can be queued at a time.
        cancelPendingStationary(); // don't stack timers
        pendingStationary = true;

        final Runnable runnable = pendingStationaryRunnable = () -> {
            // A cancelled or already-resolved wait leaves the flag false, so a runnable that is
            // still queued does nothing.
            if (!pendingStationary) return;
            pendingStationary = false;
            pendingStationaryRunnable = null;

            // Example: with no bestLocation and no movingGeofenceCenter, null is passed, and
            // handleMotionChange defers the transition instead of committing it.
            final Location fallback = (bestLocation != null) ? bestLocation : movingGeofenceCenter;

            TSLog.logger.warn(TSLog.warn(
                    "SlcLocationProvider: pending-stationary timeout — committing with " +
                    (fallback != null
                            ? "fallback hAcc=" + String.format("%.1f", fallback.getAccuracy()) +
                              "m (age=" + ((System.currentTimeMillis() - fallback.getTime()) / 1000) + "s)"
                            : "no location (null-guard will handle)")));

            // The fallback can itself be a ghost: the wait is over, so it is committed all the same.
            pendingStationaryExpired = true;
            handleMotionChange(fallback, false, persist);
            pendingStationaryExpired = false;
        };
        handler.postDelayed(runnable, PENDING_STATIONARY_TIMEOUT_MS);
    }

    /**
     * Returns {@code true} if {@code location} should be treated as a ghost anchor —
     * its reported accuracy exceeds {@link #GHOST_ACCURACY_THRESHOLD} and its coordinates
     * are in the ghost history.
     */
    public final boolean isGhostLocation(@NonNull final Location location) {
        if (!location.hasAccuracy() || location.getAccuracy() <= GHOST_ACCURACY_THRESHOLD) {
            // Ghost means both conditions at once: accuracy above GHOST_ACCURACY_THRESHOLD and
            // coordinates already in the history. A fix with no accuracy value is never a ghost.
            // The key is built exactly as in evaluateLocation, so any change to the format must be
            // made in both places.
            return false;
        }
        final String key = location.getLatitude() + "," + location.getLongitude();
        return ghostCoordinates.contains(key);
    }

    /** Cancel a pending-stationary wait and its timer. */
    public final void cancelPendingStationary() {
        pendingStationary = false;
        final Runnable runnable = pendingStationaryRunnable;
        if (runnable != null) {
            handler.removeCallbacks(runnable);
            pendingStationaryRunnable = null;
        }
    }

    // ------------------------------------------------------------------ //
    //  Helpers
    // ------------------------------------------------------------------ //

    public static void notifyCallback(@Nullable TSCallback callback) {
        if (callback == null) return;
        // This is posted to the UI handler so the callback always runs on that thread, whichever
        // thread the location task completed on.
        BackgroundGeolocation.getUiHandler().post(() -> callback.onSuccess());
    }

    public static String priorityName(int p) {
        switch (p) {
            case LocationRequest.PRIORITY_HIGH_ACCURACY:        return "HIGH_ACCURACY";
            case LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY: return "BALANCED";
            case LocationRequest.PRIORITY_LOW_POWER:            return "LOW_POWER";
            case LocationRequest.PRIORITY_NO_POWER:             return "NO_POWER";
            default:                                             return "UNKNOWN(" + p + ")";
        }
    }

    // ------------------------------------------------------------------ //
    //  PendingIntent factories
    // ------------------------------------------------------------------ //

    public static final int PENDING_INTENT_REQUEST_CODE = 0;
    public static final int MOVING_GEOFENCE_REQUEST_CODE = 2;
    public static final String EXTRA_IS_MOVING = "isMoving";
    public static final String EXTRA_PERSIST = "persist";

    public static PendingIntent getPendingIntent(Context context) {
        Intent intent = new Intent(context, SlcLocationReceiver.class);
        // Distinct data URI gives the SLC stream its own PendingIntent.
        intent.setData(Uri.parse("tslocationmanager://location/slc"));
        return PendingIntent.getBroadcast(
                context, PENDING_INTENT_REQUEST_CODE, intent,
                Util.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)
        );
    }

    public static PendingIntent getMovingGeofencePendingIntent(@NonNull Context context) {
        Intent intent = new Intent(context, SlcLocationReceiver.class);
        // Distinct URI so Android treats this as a separate PendingIntent from
        // the location-update PendingIntent above (different intent → different cache entry).
        intent.setData(Uri.parse("tslocationmanager://location/slc-moving"));
        return PendingIntent.getBroadcast(
                context, MOVING_GEOFENCE_REQUEST_CODE, intent,
                Util.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)
        );
    }

    // ------------------------------------------------------------------ //
    //  Constants
    // ------------------------------------------------------------------ //

    /** Geofence request ID for the EXIT geofence registered while moving. */
    public static final String MOVING_GEOFENCE_REQUEST_ID = "tslocationmanager:slc:moving";

    /**
     * Default stationary radius (metres), used by {@link #onLocationUpdate} when
     * {@link GeoState#stationaryRadius} is zero/unset.
     */
    public static final float DEFAULT_STATIONARY_RADIUS = 150f;

    /**
     * Default SLC minimum-displacement filter (metres).  Used as the initial value
     * and as the lower bound applied by {@link #configureFromGeoState}.
     */
    public static final float DEFAULT_DISTANCE_FILTER = 250f;

    /**
     * Effective distance filter for the SLC path.
     *
     * <p>While stationary: the configured {@code distanceFilter}.
     *
     * <p>While moving: {@code 0}, so FLP delivers every fix at the configured
     * interval.
     */
    public final float getEffectiveDistanceFilter() {
        final boolean isMoving = TSConfig.getInstance(context).getIsMoving();
        // While moving the smallest displacement is 0, so fixes are paced only by the interval
        // settings.
        return isMoving ? 0f : distanceFilter;
    }
}
