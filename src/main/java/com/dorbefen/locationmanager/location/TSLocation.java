package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;

import com.dorbefen.locationmanager.geofence.TSGeofence;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One recorded location: uuid, time, isMoving, odometer, the coordinates, the event kind given by
 * {@code type} (0 motionchange, 1 location, 5 geofence) and, for a geofence, its transition.
 */
public class TSLocation {

    public final int type;
    public final Location location;
    public String uuid;
    public boolean isMoving;
    /** Metres. */
    public double odometer;
    /** Geofence transition, set by {@link #addGeofencingEvent}. */
    public int geofenceTransition;
    public TSGeofence geofence;

    public TSLocation(Context context, int type, Location location) {
        this.type = type;
        this.location = location;
        // TODO(GAPS C)
    }

    public Location getLocation() {
        return location;
    }

    public void addGeofencingEvent(int transition, TSGeofence geofence) {
        this.geofenceTransition = transition;
        this.geofence = geofence;
    }

    public JSONObject toJson() throws JSONException {
        // TODO(GAPS C)
        return null;
    }
}
