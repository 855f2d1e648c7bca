package com.dorbefen.locationmanager.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.location.SlcStationaryExitStrategy;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.FgsLaunchGate;
import com.dorbefen.locationmanager.util.Util;

import java.util.Collections;

/**
 * One EXIT geofence of the stationary radius, registered through {@link GeofencingClientProxy}
 * under its request id; its EXIT reaches the {@link StationaryExitStrategy} that owns that id.
 */
public class StationaryGeofenceMonitor {

    /** The stationary region of {@link TSGeofenceManager}. */
    public static final String GEOFENCE_MANAGER_REQUEST_ID = "tslocationmanager:stationary";
    /** The stationary geofence of {@code SlcLocationProvider}. */
    public static final String SLC_REQUEST_ID = "tslocationmanager:slc:stationary";

    public final Context context;
    public final String requestId;
    /** Where the geofence is armed; null while disarmed. */
    public volatile Location center;

    public StationaryGeofenceMonitor(Context context, String requestId) {
        // The application context is kept, so a long-lived monitor does not hold on to an
        // activity.
        this.context = context.getApplicationContext();
        this.requestId = requestId;
    }

    /**
     * Stationary geofence events go through {@link FgsLaunchGate} to {@code GeofencingService},
     * which hands an EXIT to {@link #dispatchExit}.
     */
    public static PendingIntent getPendingIntent(Context context) {
        Intent intent = new Intent(context, FgsLaunchGate.class);
        intent.setData(Uri.parse("tslocationmanager://service/geofencing"));
        // Request code 0 and a fixed data URI mean every stationary monitor shares one
        // PendingIntent, and FLAG_UPDATE_CURRENT reuses it rather than making another. The request
        // id is what tells the geofences apart.
        return PendingIntent.getBroadcast(context, 0, intent, Util.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /** Registers the geofence around {@code location}. */
    public void arm(Location location) {
        // The radius is read when the geofence is armed; a later config change applies only at the
        // next arm.
        final float radius = TSConfig.getInstance(context).geo().stationaryRadius;
        Geofence geofence = new Geofence.Builder()
                .setRequestId(requestId)
                .setCircularRegion(location.getLatitude(), location.getLongitude(), radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();
        // An initial trigger of 0 fires nothing at registration, so a device already outside gets
        // no immediate EXIT.
        GeofencingRequest request = new GeofencingRequest.Builder()
                .addGeofence(geofence)
                .setInitialTrigger(0)
                .build();
        // This is a copy, so later changes to the caller's Location do not move the recorded
        // centre. It is set before the asynchronous add and stays set even if that add fails.
        center = new Location(location);
        TSLog.logger.info(TSLog.on("Stationary geofence " + requestId + " radius=" + radius + "m @ "
                + location.getLatitude() + "," + location.getLongitude()));
        // Adding the same request id again replaces the earlier geofence, so re-arming moves it.
        GeofencingClientProxy.get(context).addGeofences(request, getPendingIntent(context),
                ok -> TSLog.logger.debug(TSLog.info("Stationary geofence " + requestId + " added")),
                e -> TSLog.logger.warn(TSLog.warn("Failed to add stationary geofence " + requestId + ": " + e.getMessage())));
    }

    public void disarm() {
        // Cleared first, so getCenter reads null even before the platform removal completes.
        center = null;
        TSLog.logger.info(TSLog.off("Stationary geofence " + requestId));
        GeofencingClientProxy.get(context).removeGeofences(Collections.singletonList(requestId), null, null);
    }

    /**
     * Hands an EXIT of the stationary geofence {@code requestId} to the
     * {@link StationaryExitStrategy} that owns it. The owners are a fixed table, so an EXIT that
     * wakes the process finds its strategy before anything is armed.
     *
     * @return false when no stationary geofence has that id
     */
    public static boolean dispatchExit(Context context, String requestId, Location location) {
        StationaryExitStrategy strategy;
        if (GEOFENCE_MANAGER_REQUEST_ID.equals(requestId)) {
            // A new strategy is made for each EXIT, so no state carries over between exits.
            strategy = new GeofenceManagerStationaryExitStrategy();
        } else if (SLC_REQUEST_ID.equals(requestId)) {
            strategy = new SlcStationaryExitStrategy();
        } else {
            return false;
        }
        strategy.onStationaryExit(context.getApplicationContext(), location);
        return true;
    }

    /** @return the armed centre, or null */
    public Location getCenter() {
        return center;
    }
}
