package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Location requests and helpers: registers {@link SingleLocationRequest}s under request ids and
 * runs them ({@code LocationRequestJob}), collects their results, keeps the last good location
 * and builds {@link TSLocation}s.
 */
public class TSLocationManager {

    public static volatile TSLocationManager instance;

    public final Context context;
    /** The registered requests by request id. */
    public final Map<Integer, SingleLocationRequest> requests = new ConcurrentHashMap<>();

    public static TSLocationManager getInstance(Context context) {
        if (instance == null) {
            synchronized (TSLocationManager.class) {
                if (instance == null) {
                    instance = new TSLocationManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public TSLocationManager(Context context) {
        this.context = context;
    }

    /** @return Play services' location result carried by the intent, or null */
    public static LocationResult extractResult(Intent intent) {
        // TODO(GAPS G)
        return null;
    }

    /** @return the location with its extras readable (null in, null out) */
    public static Location materializeExtras(Location location) {
        // TODO(GAPS G)
        return null;
    }

    /** @return the location's age in milliseconds */
    public static long locationAge(Location location) {
        // TODO(GAPS G)
        return 0;
    }

    /** @return the last good location, or null */
    public Location getLastGoodLocationNow() {
        // TODO(GAPS G)
        return null;
    }

    /** @param extras may be null */
    public TSLocation buildTSLocation(int type, Location location, JSONObject extras) {
        // TODO(GAPS G)
        return null;
    }

    /** Registers the request under a new id and enqueues its job. */
    public void getCurrentPosition(SingleLocationRequest request) {
        // TODO(GAPS G)
    }

    /** @return the registered request, or null */
    public SingleLocationRequest getRequest(int requestId) {
        return requests.get(requestId);
    }

    public void onSingleLocationResult(SingleLocationResult result) {
        // TODO(GAPS G)
    }

    public void onWatchPositionResult(WatchPositionResult result) {
        // TODO(GAPS G)
    }
}
