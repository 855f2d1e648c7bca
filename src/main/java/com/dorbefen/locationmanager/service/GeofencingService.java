package com.dorbefen.locationmanager.service;

import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.geofence.GeofencingProcessor;
import com.dorbefen.locationmanager.geofence.StationaryGeofenceMonitor;
import com.dorbefen.locationmanager.location.TSLocationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles the geofence events {@link FgsLaunchGate} routes here: the stationary geofence, else
 * {@code GeofencingProcessor}.
 */
public class GeofencingService extends AbstractService {

    @Override
    protected void handleIntent(Intent intent, Runnable done) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // fromIntent gives null for an intent without geofencing data; the service then only
        // stops.
        if (event == null) {
            done.run();
            return;
        }
        List<Geofence> triggering = event.getTriggeringGeofences();
        // Errors and other transitions go straight to the processor.
        if (!event.hasError() && triggering != null
                && event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT) {
            // A stationary geofence's EXIT goes to the strategy owning its id; the rest of the
            // event goes on to the processor.
            Location location = TSLocationManager.materializeExtras(event.getTriggeringLocation());
            List<Geofence> stationary = new ArrayList<>();
            for (Geofence geofence : triggering) {
                if (StationaryGeofenceMonitor.dispatchExit(this, geofence.getRequestId(), location)) {
                    stationary.add(geofence);
                }
            }
            triggering.removeAll(stationary);
            // The processor is skipped only when every triggering geofence was stationary. A mixed
            // event, or an EXIT matching none, goes on to it.
            if (!stationary.isEmpty() && triggering.isEmpty()) {
                done.run();
                return;
            }
        }
        // The processor receives done and runs it itself.
        GeofencingProcessor.handleGeofencingEvent(this, event, done);
    }
}
