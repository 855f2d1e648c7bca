package com.dorbefen.locationmanager.event;

import android.location.Location;

import androidx.work.Data;

/**
 * The outcome of a SingleLocationJob, emitted on TSEventBus as "singleLocation": the job's action,
 * the location (null when none was obtained) and the job's input data.
 */
public class SingleLocationResult {

    public final int action;
    public final Location location;
    public final Data inputData;

    /**
     * location is null when no fix was obtained; inputData carries the job's input back so a
     * handler can read it.
     */
    public SingleLocationResult(int action, Location location, Data inputData) {
        this.action = action;
        this.location = location;
        this.inputData = inputData;
    }
}
