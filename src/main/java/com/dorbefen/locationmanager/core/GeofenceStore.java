package com.dorbefen.locationmanager.core;

import android.content.Context;

import com.dorbefen.locationmanager.geofence.TSGeofence;

/**
 * SQLite store of the app's geofences and their entry states.
 */
public class GeofenceStore {

    public static volatile GeofenceStore instance;

    public final Context context;

    public static GeofenceStore getInstance(Context context) {
        if (instance == null) {
            synchronized (GeofenceStore.class) {
                if (instance == null) {
                    instance = new GeofenceStore(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public GeofenceStore(Context context) {
        this.context = context;
    }

    /** @return the stored geofence, or null when unknown */
    public TSGeofence getGeofence(String identifier) {
        // TODO(GAPS F)
        return null;
    }
}
