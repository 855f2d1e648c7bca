package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;

import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.core.LocationDispatcher;
import com.dorbefen.locationmanager.event.LocationEvent;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * A request for a location registered in {@link TSLocationManager} under {@code requestId}: it
 * collects samples and finishes on enough samples, the desired accuracy or the timeout, then
 * hands the callback a location event or an error code.
 */
public class SingleLocationRequest {

    /** Error code of a request that ended with no sample (its timeout passed). */
    public static final int ERROR_TIMEOUT = 408;
    /** Error code of a sample that could not be made into a location event. */
    public static final int ERROR_UNKNOWN = 0;

    public final Context context;
    /** The request type {@link LocationRequestProcessor#deliver} receives. */
    public final int action;
    /**
     * Samples after which the request finishes; a sample meeting desiredAccuracy finishes it
     * sooner.
     */
    public final int samples;
    /**
     * When true, the answering location is also dispatched through LocationDispatcher before the
     * callback runs.
     */
    public final boolean persist;
    /** Milliseconds. */
    public final long maximumAge;
    /** Metres. */
    public final double desiredAccuracy;
    /** Seconds. */
    public final int timeout;
    public final TSLocationCallback callback;
    /** Assigned when the request is registered. */
    public volatile int requestId;
    /**
     * Set by finish(); after that, every later sample or timeout for this request is ignored.
     */
    public volatile boolean finished;
    /** The samples collected so far. */
    public final List<Location> locations = new ArrayList<>();

    public SingleLocationRequest(Context context, int action, int samples, boolean persist,
                                 long maximumAge, double desiredAccuracy, int timeout,
                                 TSLocationCallback callback) {
        // The application context is kept, so a pending request does not hold on to the caller's
        // activity or service.
        this.context = context.getApplicationContext();
        this.action = action;
        this.samples = samples;
        this.persist = persist;
        this.maximumAge = maximumAge;
        this.desiredAccuracy = desiredAccuracy;
        this.timeout = timeout;
        this.callback = callback;
    }

    public int getAction() {
        return action;
    }

    public boolean isFinished() {
        return finished;
    }

    /** Ends the request without an answer and unregisters it. */
    public synchronized void finish() {
        finished = true;
        // After removal, results still arriving for this requestId find no request and are
        // dropped.
        TSLocationManager.getInstance(context).requests.remove(requestId);
    }

    /**
     * Finishes with the best sample collected (the most accurate; a later one wins a tie): the
     * callback gets its location event, or {@link #ERROR_TIMEOUT} when there is none.
     */
    public void finishWithBestCollected() {
        Location best = null;
        synchronized (this) {
            // The check and finish happen under the lock, so a racing timeout and final sample
            // answer the callback only once.
            if (finished) return;
            finish();
            for (Location location : locations) {
                // With <=, a later sample of equal accuracy replaces an earlier one: 10 m, 5 m, 5
                // m picks the third.
                if (best == null || accuracyOf(location) <= accuracyOf(best)) best = location;
            }
        }
        // The callback runs outside the lock.
        if (best == null) {
            TSLog.logger.warn(TSLog.warn("SingleLocationRequest " + requestId + ": no location"));
            callback.onError(ERROR_TIMEOUT);
            return;
        }
        TSLocationManager manager = TSLocationManager.getInstance(context);
        // This can become the first sample of a later request within that request's maximumAge.
        manager.lastGoodLocation = best;
        // A motionchange request (action 1) answers with a motionchange location (type 0).
        TSLocation tsLocation = manager.buildTSLocation((action == 1) ? 0 : 1, best, null);
        if (persist) LocationDispatcher.getInstance(context).dispatch(tsLocation, true);
        try {
            callback.onLocation(LocationEvent.buildWithTSLocation(tsLocation));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
            callback.onError(ERROR_UNKNOWN);
        }
    }

    /** A location with no accuracy ranks last. */
    public static float accuracyOf(Location location) {
        // Any sample with an accuracy beats one without.
        return location.hasAccuracy() ? location.getAccuracy() : Float.MAX_VALUE;
    }
}
