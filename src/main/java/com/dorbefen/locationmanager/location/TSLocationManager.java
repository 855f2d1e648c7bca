package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.dorbefen.locationmanager.event.EventManager;
import com.dorbefen.locationmanager.event.LocationEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.TSEventBus;
import com.dorbefen.locationmanager.workers.LocationRequestJob;
import com.google.android.gms.location.LocationResult;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Location requests and helpers: registers {@link SingleLocationRequest}s under request ids and
 * runs them ({@code LocationRequestJob}), collects their results, keeps the last good location
 * and builds {@link TSLocation}s.
 */
public class TSLocationManager {

    /**
     * Published under the double-checked lock in getInstance; volatile makes the fully built
     * object visible to other threads.
     */
    public static volatile TSLocationManager instance;

    public final Context context;
    /** The registered requests by request id. */
    public final Map<Integer, SingleLocationRequest> requests = new ConcurrentHashMap<>();
    /** Request ids start at 1: 0 is what LocationRequestJob reads when its input has no id. */
    public final AtomicInteger nextRequestId = new AtomicInteger(0);
    /** Runs the requests' timeouts. */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** The last location a request answered with. */
    public volatile Location lastGoodLocation;

    static {
        // Once per process: the fix LocationRequestProcessor emits on the bus for a finished
        // request (or a watch) reaches the app's location listeners. deliver() creates the
        // instance before it emits.
        TSEventBus.get().on("location", data -> {
            try {
                // Type 1 makes this a plain location event.
                EventManager.getInstance(instance.context).emitLocationSuccess(LocationEvent.buildWithTSLocation(
                        instance.buildTSLocation(1, (Location) data, null)));
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()), e);
            }
        });
    }

    /**
     * Only the first caller's application context is kept; contexts passed later are ignored.
     */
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
        return LocationResult.extractResult(intent);
    }

    /** @return the location with its extras readable (null in, null out) */
    public static Location materializeExtras(Location location) {
        if (location == null) return null;
        // A location read from a parcel carries its extras still parcelled; reading them once
        // with our class loader unparcels them in place.
        Bundle extras = location.getExtras();
        if (extras != null) {
            extras.setClassLoader(TSLocationManager.class.getClassLoader());
            extras.size();
        }
        return location;
    }

    /** @return the location's age in milliseconds */
    public static long locationAge(Location location) {
        // This is a wall-clock difference, so it shifts if the system clock is changed.
        return System.currentTimeMillis() - location.getTime();
    }

    /** @return the last good location, or null */
    public Location getLastGoodLocationNow() {
        return lastGoodLocation;
    }

    /** @param extras may be null (every caller passes null; TSLocation has no place for them) */
    public TSLocation buildTSLocation(int type, Location location, JSONObject extras) {
        return new TSLocation(context, type, location);
    }

    /** Registers the request under a new id and enqueues its job. */
    public void getCurrentPosition(SingleLocationRequest request) {
        // The request is registered before the cached sample below, because onSingleLocationResult
        // looks it up by id.
        int requestId = nextRequestId.incrementAndGet();
        request.requestId = requestId;
        requests.put(requestId, request);
        TSLog.logger.info(TSLog.header("getCurrentPosition: requestId=" + requestId)
                + TSLog.boxRow("action=" + request.action + " samples=" + request.samples
                        + " desiredAccuracy=" + request.desiredAccuracy + "m timeout="
                        + request.timeout + "s maximumAge=" + request.maximumAge + "ms")
                + "\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        if (request.timeout > 0) {
            // The timeout holds the request itself and does nothing if the request finished first.
            handler.postDelayed(() -> {
                if (request.isFinished()) return;
                TSLog.logger.warn(TSLog.warn("getCurrentPosition timeout: requestId=" + requestId));
                request.finishWithBestCollected();
            }, request.timeout * 1000L);
        }
        // A last good location no older than maximumAge is the request's first sample.
        Location last = lastGoodLocation;
        if (request.maximumAge > 0 && last != null && locationAge(last) <= request.maximumAge) {
            // A copy, so the sample list never shares a Location object with lastGoodLocation.
            onSingleLocationResult(new SingleLocationResult(requestId, new Location(last)));
            // With samples of 1 or less, or a cached fix within desiredAccuracy, the request is
            // already answered and no job is enqueued.
            if (request.isFinished()) return;
        }
        LocationRequestJob.enqueue(context, requestId);
    }

    /** @return the registered request, or null */
    public SingleLocationRequest getRequest(int requestId) {
        return requests.get(requestId);
    }

    /**
     * Collects the sample; the request finishes with its best sample once it has its number of
     * samples or a sample meets its desired accuracy.
     */
    public void onSingleLocationResult(SingleLocationResult result) {
        SingleLocationRequest request = requests.get(result.requestId);
        // A sample for an unknown, finished or unregistered id is dropped.
        if (request == null) return;
        Location location = result.location;
        boolean done;
        synchronized (request) {
            if (request.isFinished()) return;
            request.locations.add(location);
            // Either rule finishes the request. With samples 3 and desiredAccuracy 20, a first
            // sample of 15 m finishes at once; otherwise the third sample does.
            done = request.locations.size() >= request.samples
                    || (location.hasAccuracy() && location.getAccuracy() <= request.desiredAccuracy);
            TSLog.logger.debug(TSLog.info("SingleLocationRequest " + result.requestId + " sample "
                    + request.locations.size() + "/" + request.samples + ", acy: "
                    + location.getAccuracy() + "m"));
        }
        // finishWithBestCollected checks finished again under the lock, so a concurrent timeout
        // cannot answer twice.
        if (done) request.finishWithBestCollected();
    }

    /** Hands the location to the watch request registered under the id. */
    public void onWatchPositionResult(WatchPositionResult result) {
        // Watch requests share the map and the id sequence with single requests.
        SingleLocationRequest request = requests.get(result.requestId);
        if (request == null) {
            TSLog.logger.warn(TSLog.warn("Failed to find watchPosition request: " + result.requestId));
            return;
        }
        // Every watch fix becomes the last good location, without comparing accuracy.
        lastGoodLocation = result.location;
        try {
            // Not persisted, and the request stays registered after each answer.
            request.callback.onLocation(LocationEvent.buildWithTSLocation(
                    buildTSLocation(1, result.location, null)));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
    }
}
