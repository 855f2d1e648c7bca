package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;

import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.core.MotionActivityProcessor;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.google.android.gms.location.Geofence;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One recorded location: uuid, time, isMoving, odometer, the coordinates, the event kind given by
 * {@code type} (0 motionchange, 1 location, 5 geofence) and, for a geofence, its transition.
 */
public class TSLocation {

    public final int type;
    public final Location location;
    /**
     * A fresh random uuid per instance, so building twice from one Location gives two uuids.
     */
    public String uuid;
    /** Epoch ms, the location's own time. */
    public final long timestamp;
    /** "motionchange", "location" or "geofence". */
    public final String event;
    public boolean isMoving;
    /** Metres. */
    public double odometer;
    /** Geofence transition, set by {@link #addGeofencingEvent}. */
    public int geofenceTransition;
    public TSGeofence geofence;

    public TSLocation(Context context, int type, Location location) {
        this.type = type;
        this.location = location;
        this.uuid = UUID.randomUUID().toString();
        // This is the fix's time, not the build time; a fix reused from lastGoodLocation keeps its
        // older time.
        this.timestamp = location.getTime();
        this.event = (type == 0) ? "motionchange" : (type == 5) ? "geofence" : "location";
        TSConfig config = TSConfig.getInstance(context);
        // Taken from the configured motion state at build time, not derived from the fix.
        this.isMoving = config.getIsMoving();
        // The odometer evaluates every recorded location (metrics from its own engine).
        Odometer odometer = Odometer.getInstance(context);
        // The odometer is passed the current config before each evaluation.
        odometer.configure(config);
        odometer.evaluate(location, MotionActivityProcessor.getInstance().getActivityType(),
                odometer.metricsEngine.computeFor(location, odometer.getLastLocation(), config.geo().distanceFilter));
        // Read after evaluate has seen this fix.
        this.odometer = odometer.getOdometer();
    }

    public Location getLocation() {
        return location;
    }

    public void addGeofencingEvent(int transition, TSGeofence geofence) {
        this.geofenceTransition = transition;
        this.geofence = geofence;
    }

    /** The time as ISO 8601 in UTC, e.g. "2026-01-02T03:04:05.678Z". */
    public static String formatTimestamp(long time) {
        // A new formatter per call, because SimpleDateFormat is not thread-safe. The 'Z' is a
        // literal that is correct only because the zone is set to UTC.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject coords = new JSONObject();
        coords.put("latitude", location.getLatitude());
        coords.put("longitude", location.getLongitude());
        coords.put("accuracy", location.getAccuracy());
        // -1 marks a value the fix does not have.
        coords.put("speed", location.hasSpeed() ? location.getSpeed() : -1);
        coords.put("heading", location.hasBearing() ? location.getBearing() : -1);
        coords.put("altitude", location.hasAltitude() ? location.getAltitude() : -1);

        JSONObject json = new JSONObject();
        json.put("uuid", uuid);
        json.put("timestamp", formatTimestamp(timestamp));
        json.put("event", event);
        json.put("is_moving", isMoving);
        json.put("odometer", odometer);
        json.put("coords", coords);
        // The geofence object is written only when addGeofencingEvent supplied a geofence; a
        // transition alone is not written.
        if (geofence != null) {
            JSONObject fence = new JSONObject();
            fence.put("identifier", geofence.identifier);
            fence.put("action", transitionName(geofenceTransition));
            json.put("geofence", fence);
        }
        return json;
    }

    /** ENTER, EXIT or DWELL for a Play services transition. */
    public static String transitionName(int transition) {
        switch (transition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER: return "ENTER";
            case Geofence.GEOFENCE_TRANSITION_EXIT:  return "EXIT";
            case Geofence.GEOFENCE_TRANSITION_DWELL: return "DWELL";
            // Any other value, including 0 from an unset transition, is named UNKNOWN.
            default: return "UNKNOWN";
        }
    }
}
