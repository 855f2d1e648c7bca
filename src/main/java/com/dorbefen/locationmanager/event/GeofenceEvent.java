/*
 * Immutable value for one geofence transition. All three fields are final, set once by the
 * constructor and read back through getters.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.geofence.TSGeofence;

/**
 * A geofence transition: the Play services transition type, the geofence and the triggering
 * location.
 */
public class GeofenceEvent {

    public final int transition;
    public final TSGeofence geofence;
    /**
     * The constructor does no null checks, so any of these fields may be null if a caller passes
     * null.
     */
    public final LocationEvent locationEvent;

    public GeofenceEvent(int transition, TSGeofence geofence, LocationEvent locationEvent) {
        this.transition = transition;
        this.geofence = geofence;
        this.locationEvent = locationEvent;
    }

    public int getTransition() {
        return transition;
    }

    public TSGeofence getGeofence() {
        return geofence;
    }

    public LocationEvent getLocationEvent() {
        return locationEvent;
    }
}
