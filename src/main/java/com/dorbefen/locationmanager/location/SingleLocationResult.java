package com.dorbefen.locationmanager.location;

import android.location.Location;

/**
 * A location delivered for a registered single-location request.
 */
public class SingleLocationResult {

    /**
     * A result for an id that is no longer registered is dropped.
     */
    public final int requestId;
    public final Location location;

    public SingleLocationResult(int requestId, Location location) {
        this.requestId = requestId;
        this.location = location;
    }
}
