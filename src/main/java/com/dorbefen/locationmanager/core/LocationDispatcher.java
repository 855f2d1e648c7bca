package com.dorbefen.locationmanager.core;

import android.content.Context;

import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;

/**
 * Records a location: the store, the last good location and the odometer.
 */
public class LocationDispatcher {

    public static volatile LocationDispatcher instance;

    public final Context context;

    /**
     * Double-checked locking; the volatile field keeps a half-built instance from being seen by
     * another thread.
     */
    public static LocationDispatcher getInstance(Context context) {
        if (instance == null) {
            synchronized (LocationDispatcher.class) {
                if (instance == null) {
                    // Holds the application context so the singleton never keeps an activity
                    // alive.
                    instance = new LocationDispatcher(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public LocationDispatcher(Context context) {
        this.context = context;
    }

    /**
     * @param recordHistory passed on to {@link SQLiteLocationStore#persist}
     */
    public void dispatch(TSLocation location, boolean recordHistory) {
        // The history gets the location whether or not the insert succeeded, since persist ignores
        // insertLocation's result.
        SQLiteLocationStore.getInstance(context).persist(location, recordHistory);
        TSLocationManager.getInstance(context).lastGoodLocation = location.getLocation();
        // The odometer is not advanced here: the TSLocation constructor has already counted it.
    }
}
