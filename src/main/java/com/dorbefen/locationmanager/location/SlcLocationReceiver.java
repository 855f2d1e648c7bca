/*
 * Handles broadcasts for the SLC provider, which carry either a geofencing event or a location
 * result. It first makes sure BackgroundGeolocation is initialised. Geofence intents go to
 * handleGeofenceEvent; each location in a result goes through SlcLocationProvider.evaluateLocation
 * and then SlcLocationProcessor.process. A moving-geofence exit is processed the same way, but
 * only while still moving and the provider runs, and the moving geofence is then restarted at the
 * exit point.
 */
package com.dorbefen.locationmanager.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationResult;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.List;

/**
 * Receives SLC location results and moving-geofence transitions.
 */
public class SlcLocationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Make sure the plugin is initialised.
        try {
            // A failed bootstrap is logged but does not stop the broadcast from being handled.
            BackgroundGeolocation.getInstance(context.getApplicationContext());
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error("SlcLocationReceiver bootstrap failed: " + e.getMessage()), e);
        }

        // A non-null event marks a geofence intent and ends handling here, so no intent is treated
        // as both.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent != null) {
            handleGeofenceEvent(context, geofencingEvent);
            return;
        }

        if (!LocationResult.hasResult(intent)) return;
        LocationResult result = TSLocationManager.extractResult(intent);
        if (result == null) return;

        SlcLocationProvider provider = SlcLocationProvider.getInstance(context);

        // Every location in the batch is handled in order, unlike the passive receiver, which
        // keeps only the last.
        for (Location location : result.getLocations()) {
            if (location == null) continue;

            long age = System.currentTimeMillis() - location.getTime();
            TSLog.logger.debug("\n  📍 SLC Location[" + location.getProvider() + " " +
                    location.getLatitude() + "," + location.getLongitude() +
                    ", acy: " + location.getAccuracy() + "m, age: " + (age / 1000) + "s]");

            // A rejected fix is skipped and the rest of the batch is still handled.
            if (!provider.evaluateLocation(location)) continue;
            SlcLocationProcessor.process(context, location);
        }
    }

    /**
     * Geofence transition handler for the SLC moving geofence exit.
     */
    public final void handleGeofenceEvent(Context context, GeofencingEvent event) {
        if (event.hasError()) {
            TSLog.logger.warn(TSLog.warn("SLC geofence error: " + event.getErrorCode()));
            return;
        }
        // Enter and dwell transitions are ignored.
        if (event.getGeofenceTransition() != Geofence.GEOFENCE_TRANSITION_EXIT) return;

        boolean isMovingGeofence = false;
        List<Geofence> triggered = event.getTriggeringGeofences();
        if (triggered != null) {
            for (Geofence g : triggered) {
                // Any triggering geofence with the moving request ID is enough.
                if (SlcLocationProvider.MOVING_GEOFENCE_REQUEST_ID.equals(g.getRequestId())) {
                    isMovingGeofence = true;
                }
            }
        }
        if (!isMovingGeofence) return;

        Location location = TSLocationManager.materializeExtras(event.getTriggeringLocation());

        TSLog.logger.debug("\n  🎈 SLC moving geofence EXIT" +
                (location != null ? " @ " + location.getLatitude() + "," + location.getLongitude() : ""));

        // Ignore if we've already transitioned to stationary
        if (!TSConfig.getInstance(context).getIsMoving()) {
            TSLog.logger.debug(TSLog.warn("SLC moving geofence EXIT ignored — stale (isMoving=false)"));
            return;
        }

        // A missing triggering location returns before the geofence is restarted.
        if (location == null) return;

        SlcLocationProvider provider = SlcLocationProvider.getInstance(context);
        // A stopped provider gets no processing and no new geofence.
        if (!provider.isRunning()) return;
        
        if (provider.evaluateLocation(location)) {
            SlcLocationProcessor.process(context, location);
        }

        // Restarted even when evaluation rejected the location, so coverage moves to the exit
        // point either way.
        provider.startMovingGeofence(location);
    }
}
