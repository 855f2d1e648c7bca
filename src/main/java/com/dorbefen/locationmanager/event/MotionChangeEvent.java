package com.dorbefen.locationmanager.event;

/**
 * A change between moving and stationary, with the location it happened at.
 */
public class MotionChangeEvent {

    public final LocationEvent locationEvent;

    /**
     * Only the location is held here; the event does not record which direction the change went.
     */
    public MotionChangeEvent(LocationEvent locationEvent) {
        this.locationEvent = locationEvent;
    }

    public LocationEvent getLocationEvent() {
        return locationEvent;
    }
}
