package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;

import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * A request for a location registered in {@link TSLocationManager} under {@code requestId}: it
 * collects samples and finishes on enough samples, the desired accuracy or the timeout, then
 * hands the callback a location event or an error code.
 */
public class SingleLocationRequest {

    public final Context context;
    /** The request type {@link LocationRequestProcessor#deliver} receives. */
    public final int action;
    public final int samples;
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
    public volatile boolean finished;
    /** The samples collected so far. */
    public final List<Location> locations = new ArrayList<>();

    public SingleLocationRequest(Context context, int action, int samples, boolean persist,
                                 long maximumAge, double desiredAccuracy, int timeout,
                                 TSLocationCallback callback) {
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

    public void finish() {
        // TODO(GAPS G)
    }

    /** Finishes with the best sample collected. */
    public void finishWithBestCollected() {
        // TODO(GAPS G)
    }
}
