package com.dorbefen.locationmanager.event;

/**
 * A location error; listeners of "locationerror" receive its error code.
 */
public class LocationErrorEvent {

    public int errorCode;

    /**
     * The code is stored as given, with no range check.
     */
    public LocationErrorEvent(int errorCode) {
        this.errorCode = errorCode;
    }
}
