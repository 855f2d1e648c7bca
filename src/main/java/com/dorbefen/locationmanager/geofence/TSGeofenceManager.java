package com.dorbefen.locationmanager.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.core.GeofenceStore;
import com.dorbefen.locationmanager.core.MotionActivityManager;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.FgsLaunchGate;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.locationmanager.util.Util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Adds and re-registers geofences, holds the stationary region, switches pace between moving and
 * stationary, and monitors polygon geofences.
 */
public class TSGeofenceManager {

    /** Dwell is reported after this long inside a geofence that asks for it. */
    public static final int LOITERING_DELAY_MS = 30_000;
    /** Interval of the high-accuracy locations sampled for polygons and geofence-only mode. */
    public static final long SAMPLING_INTERVAL_MS = 10_000L;

    public static volatile TSGeofenceManager instance;

    public final Context context;
    public final StationaryGeofenceMonitor stationaryMonitor;
    /** Polygon geofences whose enclosing circle was entered, by identifier. */
    public final Map<String, TSGeofence> polygons = new ConcurrentHashMap<>();
    /** Geofence-only mode while moving: high-accuracy locations keep the geofences responsive. */
    public volatile boolean highAccuracySampling;

    /**
     * The volatile field lets the double-checked lock publish a fully built manager. Only the
     * first caller's context is used.
     */
    public static TSGeofenceManager getInstance(Context context) {
        if (instance == null) {
            synchronized (TSGeofenceManager.class) {
                if (instance == null) {
                    instance = new TSGeofenceManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public TSGeofenceManager(Context context) {
        // getInstance passes the application context; a direct call keeps whatever context it is
        // given.
        this.context = context;
        this.stationaryMonitor = new StationaryGeofenceMonitor(context, StationaryGeofenceMonitor.GEOFENCE_MANAGER_REQUEST_ID);
    }

    /** Stores the geofences and registers them with the platform. */
    public void addGeofences(List<TSGeofence> geofences) {
        // Stored before registering, so a geofence whose registration fails is still kept, and
        // reset registers it again.
        GeofenceStore.getInstance(context).add(geofences);
        register(geofences);
    }

    public boolean hasGeofences() {
        return GeofenceStore.getInstance(context).count() > 0;
    }

    /** Re-registers every stored geofence. */
    public void reset() {
        TSLog.logger.info(TSLog.notice("TSGeofenceManager reset: re-registering geofences"));
        // Every stored geofence is re-added, but the stationary region is re-armed only if a
        // centre is still held in memory.
        register(GeofenceStore.getInstance(context).getAll());
        Location stationary = getStationaryLocation();
        // In a new process the monitor's centre starts null, so the stationary region is not
        // re-armed here.
        if (stationary != null) {
            stationaryMonitor.arm(stationary);
        }
    }

    /** Registers circles (a polygon by its enclosing circle) under {@link GeofencingReceiver}. */
    public final void register(List<TSGeofence> geofences) {
        // GeofencingRequest.Builder.build rejects a request with no geofences, so an empty list
        // returns early.
        if (geofences.isEmpty()) return;
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        for (TSGeofence g : geofences) {
            // ENTER and EXIT are always registered, whatever notifyOnEntry and notifyOnExit say;
            // DWELL is added only when notifyOnDwell is set.
            int transitions = Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT;
            if (g.notifyOnDwell) transitions |= Geofence.GEOFENCE_TRANSITION_DWELL;
            // The loitering delay has an effect only on geofences that include DWELL.
            builder.addGeofence(new Geofence.Builder()
                    .setRequestId(g.identifier)
                    .setCircularRegion(g.latitude, g.longitude, g.radius)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(transitions)
                    .setLoiteringDelay(LOITERING_DELAY_MS)
                    .build());
        }
        boolean initialEntry = TSConfig.getInstance(context).geo().geofenceInitialTriggerEntry;
        // INITIAL_TRIGGER_ENTER reports ENTER at once for geofences the device is already inside;
        // 0 reports none.
        builder.setInitialTrigger(initialEntry ? GeofencingRequest.INITIAL_TRIGGER_ENTER : 0);
        // Captured for the callbacks, which run later.
        final int count = geofences.size();
        GeofencingClientProxy.get(context).addGeofences(builder.build(), GeofencingReceiver.getPendingIntent(context),
                ok -> TSLog.logger.info(TSLog.on("Geofences registered: " + count)),
                e -> TSLog.logger.warn(TSLog.warn("Failed to register " + count + " geofences: " + e.getMessage())));
    }

    /** @return the stationary region's centre, or null */
    public Location getStationaryLocation() {
        return stationaryMonitor.getCenter();
    }

    public void startMonitoringStationaryRegion(Location location) {
        if (location == null) {
            TSLog.logger.warn(TSLog.warn("Cannot monitor the stationary region: no location"));
            return;
        }
        stationaryMonitor.arm(location);
    }

    public void stopMonitoringStationaryRegion() {
        stationaryMonitor.disarm();
    }

    public void startMonitoringPolygon(TSGeofence geofence) {
        polygons.put(geofence.identifier, geofence);
        updateLocationSampling();
    }

    /**
     * Leaving the enclosing circle leaves the polygon too: a polygon still INSIDE fires its EXIT
     * at {@code location}. Its monitoring then stops.
     */
    public void ceasePolygonMonitoringOnEnclosingExit(String identifier, Location location) {
        // Removed first, whether or not the stored geofence is found.
        polygons.remove(identifier);
        TSGeofence polygon = GeofenceStore.getInstance(context).getGeofence(identifier);
        // Only an INSIDE polygon gets an EXIT; an OUTSIDE or PENDING_EXIT polygon fires nothing.
        if (polygon != null && TSGeofence.EntryState.fromInt(polygon.entryState) == TSGeofence.EntryState.INSIDE) {
            GeofencingProcessor.fireGeofenceTransition(context, polygon, Geofence.GEOFENCE_TRANSITION_EXIT,
                    location, TSLocationManager.getInstance(context).getLastGoodLocationNow());
        }
        updateLocationSampling();
    }

    /**
     * High-accuracy location updates to {@code PolygonGeofencingService} while a polygon is
     * monitored or geofence-only mode samples; removed when neither needs them.
     */
    public final void updateLocationSampling() {
        FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(context);
        PendingIntent pi = getSamplingPendingIntent(context);
        // One PendingIntent serves both uses, so updates are removed only when no polygon is
        // monitored and geofence-only sampling is off.
        if (polygons.isEmpty() && !highAccuracySampling) {
            client.removeLocationUpdates(pi);
            return;
        }
        // Requesting again with the same PendingIntent replaces the earlier request rather than
        // adding a second one.
        LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, SAMPLING_INTERVAL_MS).build();
        try {
            client.requestLocationUpdates(request, pi);
        } catch (SecurityException e) {
            TSLog.logger.error(TSLog.error("TSGeofenceManager location sampling: " + e.getMessage()));
        }
    }

    public static PendingIntent getSamplingPendingIntent(Context context) {
        Intent intent = new Intent(context, FgsLaunchGate.class);
        // The data URI differs from the stationary one, so this PendingIntent stays separate from
        // the stationary monitor's even though both use request code 0.
        intent.setData(Uri.parse("tslocationmanager://service/polygongeofencing"));
        return PendingIntent.getBroadcast(context, 0, intent, Util.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Moving: stop the stationary region and start tracking (or high-accuracy geofence sampling).
     * Stationary: stop tracking and arm the stationary region. Either pace requests the
     * motion-activity updates, which decide by mode whether they run.
     *
     * @param callback may be null
     */
    public static void changePace(Context context, boolean isMoving, TSCallback callback) {
        TSGeofenceManager manager = getInstance(context);
        TSConfig config = TSConfig.getInstance(context);
        TSLog.logger.info(TSLog.notice("changePace: isMoving=" + isMoving));
        // The moving flag is stored before any service is started or stopped.
        config.setIsMoving(isMoving);
        MotionActivityManager.startUpdates(context);
        if (isMoving) {
            manager.stopMonitoringStationaryRegion();
            if (config.isLocationTrackingMode()) {
                // In location-tracking mode, geofence-only sampling is never turned on.
                TrackingService.start(context, true);
            } else if (config.geo().geofenceModeHighAccuracy) {
                manager.highAccuracySampling = true;
                manager.updateLocationSampling();
            }
        } else {
            // Called in every mode when going stationary.
            TrackingService.start(context, false);
            if (manager.highAccuracySampling) {
                manager.highAccuracySampling = false;
                manager.updateLocationSampling();
            }
            // With no last good location, the region is not armed and only a warning is logged.
            manager.startMonitoringStationaryRegion(TSLocationManager.getInstance(context).getLastGoodLocationNow());
        }
        if (callback != null) {
            // Success is reported once the requests are issued, not when the asynchronous
            // registrations complete.
            callback.onSuccess();
        }
    }
}
