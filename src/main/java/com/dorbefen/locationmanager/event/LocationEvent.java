package com.dorbefen.locationmanager.event;

import android.location.Location;

import com.dorbefen.locationmanager.location.TSLocation;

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

    public Map<String, Object> toMap() {
        // TODO(GAPS C)
        return null;
    }
}
