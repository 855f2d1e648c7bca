/*
 * Pairs a watch-position location with the request id that TSLocationManager.onWatchPositionResult
 * looks up; an unregistered id is logged and dropped.
 */
package com.dorbefen.locationmanager.location;

import android.location.Location;

/**
 * A location delivered for a watch-position request.
 */
public class WatchPositionResult {

    public final int requestId;
    public final Location location;

    public WatchPositionResult(int requestId, Location location) {
        this.requestId = requestId;
        this.location = location;
    }
}
