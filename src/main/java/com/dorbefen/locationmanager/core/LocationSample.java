/*
 * Holds one location fix with its time in whole seconds, and formats it as one comma-separated
 * line.
 */
package com.dorbefen.locationmanager.core;

public class LocationSample {
    public long timestamp;
    public double latitude;
    public double longitude;

    public LocationSample(long timestampMs, double latitude, double longitude) {
        // Integer division drops the milliseconds, so 12999 becomes 12.
        this.timestamp = timestampMs / 1000L;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String toString() {
        // The trailing newline lets samples be concatenated directly into rows.
        return this.timestamp + "," + this.latitude + "," + this.longitude + "\n";
    }
}
