package com.dorbefen.locationmanager.event;

import android.location.Location;

/**
 * A raw location fix with the motion state at the time, emitted on TSEventBus as "locationUpdate".
 */
public class LocationUpdate {

    public final Location location;
    public final boolean isMoving;

    /**
     * isMoving is the motion state when this fix was taken and never changes afterwards.
     */
    public LocationUpdate(Location location, boolean isMoving) {
        this.location = location;
        this.isMoving = isMoving;
    }
}
