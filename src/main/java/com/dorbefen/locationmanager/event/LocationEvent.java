/*
 * Wraps one TSLocation and exposes it three ways: the Android Location, the location's JSON, and
 * that JSON as a map. The map conversion recurses only into nested JSON objects, and arrays and
 * other values are stored as they are.
 */
package com.dorbefen.locationmanager.event;

import android.location.Location;

import com.dorbefen.locationmanager.location.TSLocation;

import com.dorbefen.locationmanager.logger.TSLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client-facing event of one recorded location ({@link TSLocation}).
 */
public class LocationEvent {

    public final TSLocation tsLocation;

    public LocationEvent(TSLocation tsLocation) {
        this.tsLocation = tsLocation;
    }

    public static LocationEvent buildWithTSLocation(TSLocation tsLocation) throws JSONException {
        return new LocationEvent(tsLocation);
    }

    public Location getLocation() {
        return tsLocation.getLocation();
    }

    public JSONObject toJSONObject() throws JSONException {
        return tsLocation.toJson();
    }

    /** The location's JSON as a map; nested objects become maps. */
    public Map<String, Object> toMap() {
        try {
            return toMap(toJSONObject());
        } catch (JSONException e) {
            // A JSON failure is logged and yields an empty map rather than propagating, so callers
            // of the no-argument form never see JSONException.
            TSLog.logger.error(TSLog.error("LocationEvent.toMap failed: " + e.getMessage()));
            return new HashMap<>();
        }
    }

    public static Map<String, Object> toMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            // Only nested objects recurse, while a JSONArray, JSONObject.NULL or primitive goes in
            // unchanged: {"coords":{"x":1}} gives coords mapped to {x=1}.
            map.put(key, value instanceof JSONObject ? toMap((JSONObject) value) : value);
        }
        return map;
    }
}
