package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.logger.TSLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A location rejected by filtering, with the reason and the accuracy figures behind the decision.
 * The geofence context is null unless the decision involved a geofence.
 */
public class LocationFilterEvent {

    public static final String REASON_GEOFENCE_DUPLICATE_ENTER = "geofence-duplicate-enter";
    public static final String REASON_GEOFENCE_SPURIOUS_EXIT = "geofence-spurious-exit";

    /**
     * @param locationEvent The filtered location event.
     * @param reason The reason for why the location event was filtered.
     * @param accuracy The measured location accuracy.
     * @param trackingAccuracyThreshold The configured "trackingAccuracyThreshold"
     */
    public LocationFilterEvent(
            LocationEvent locationEvent,
            String reason,
            double accuracy,
            double trackingAccuracyThreshold
    ) {
        // Passing a null geofence means toJson and toMap omit the "geofence" key entirely.
        this(locationEvent, reason, accuracy, trackingAccuracyThreshold, null);
    }

    /**
     * @param locationEvent The filtered location event.
     * @param reason The reason for why the location event was filtered.
     * @param accuracy The measured location accuracy.
     * @param trackingAccuracyThreshold The configured "trackingAccuracyThreshold"
     * @param geofence Geofence context of the decision, or null.
     */
    public LocationFilterEvent(
            LocationEvent locationEvent,
            String reason,
            double accuracy,
            double trackingAccuracyThreshold,
            GeofenceFilter geofence
    ) {
        this.locationEvent = locationEvent;
        this.reason = reason;
        this.accuracy = accuracy;
        this.trackingAccuracyThreshold = trackingAccuracyThreshold;
        this.geofence = geofence;
    }

    public final LocationEvent locationEvent;
    public final String reason;
    public final double accuracy;
    public final double trackingAccuracyThreshold;
    public final GeofenceFilter geofence;

    public double getAccuracy() {
        return accuracy;
    }

    public GeofenceFilter getGeofence() {
        return geofence;
    }

    public LocationEvent getLocationEvent() {
        return locationEvent;
    }

    public String getReason() {
        return reason;
    }

    public double getTrackingAccuracyThreshold() {
        return trackingAccuracyThreshold;
    }

    /**
     * @return JSONObject representation of this event.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // locationEvent must be non-null. A null value throws NullPointerException, which the
            // JSONException handler below does not catch.
            json.put("location", locationEvent.toJSONObject());
            json.put("reason", reason);
            // org.json rejects NaN and infinite doubles with JSONException. The object is then
            // returned holding only the keys put before the failure.
            json.put("accuracy", accuracy);
            json.put("trackingAccuracyThreshold", trackingAccuracyThreshold);
            if (geofence != null) {
                json.put("geofence", geofence.toJson());
            }
        } catch (JSONException e) {
            TSLog.logger.debug(TSLog.error(e.getMessage()));
        }
        return json;
    }

    /**
     * @return Map representation of this event.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        // Same keys as toJson, but with a nested map for the location and boxed Double values.
        map.put("location", locationEvent.toMap());
        map.put("reason", reason);
        map.put("accuracy", accuracy);
        map.put("trackingAccuracyThreshold", trackingAccuracyThreshold);
        if (geofence != null) {
            map.put("geofence", geofence.toMap());
        }
        return map;
    }

    public static class GeofenceFilter {
        /** Geofence identifier */
        public final String identifier;
        /** Geofence action */
        public final String action;
        /** Filter reason */
        public final String reason;
        /** Distance from geofence center */
        public final float dist;
        /** Geofence radius */
        public final float radius;
        /** Distance outside the radius */
        public final float outsideBy;

        public GeofenceFilter(String identifier, String action, String reason,
                              float dist, float radius, float outsideBy) {
            this.identifier = identifier;
            this.action = action;
            this.reason = reason;
            this.dist = dist;
            this.radius = radius;
            this.outsideBy = outsideBy;

        }

        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("identifier", identifier);
            json.put("action", action);
            json.put("reason", reason);
            // The float widens to double, so a value like 12.3f is stored as 12.300000190734863.
            json.put("dist", dist);
            json.put("radius", radius);
            json.put("outsideBy", outsideBy);
            return json;
        }

        public Map<String, Object> toMap() {
            Map<String, Object> map = new HashMap<>();
            map.put("identifier", identifier);
            map.put("action", action);
            map.put("reason", reason);
            // Cast so every numeric value in this map is a Double, matching the outer accuracy
            // fields.
            map.put("dist", (double) dist);
            map.put("radius", (double) radius);
            map.put("outsideBy", (double) outsideBy);
            return map;
        }
    }
}
