package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;

import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.core.MotionActivityProcessor;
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
        // The odometer evaluates every recorded location (metrics from its own engine).
        TSConfig config = TSConfig.getInstance(context);
        Odometer odometer = Odometer.getInstance(context);
        odometer.configure(config);
        odometer.evaluate(location, MotionActivityProcessor.getInstance().getActivityType(),
                odometer.metricsEngine.computeFor(location, odometer.getLastLocation(), config.geo().distanceFilter));
        this.odometer = odometer.getOdometer();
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
