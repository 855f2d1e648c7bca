package com.dorbefen.locationmanager.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One stored location record: its uuid, timestamp (epoch ms) and the location's JSON text.
 */
public class LocationModel {

    public String uuid;
    public long timestamp;
    public String json;

    public LocationModel(String uuid, long timestamp, String json) {
        this.uuid = uuid;
        this.timestamp = timestamp;
        this.json = json;
    }

    public JSONObject toJSONObject() throws JSONException {
        // Parsed anew on each call; malformed stored text throws JSONException.
        return new JSONObject(json);
    }
}
