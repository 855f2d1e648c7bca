package com.dorbefen.locationmanager.core;

import android.content.Context;

import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.LocationQuery;
import com.dorbefen.locationmanager.location.TSLocation;

import java.util.List;

import org.json.JSONObject;

/**
 * The SQLite store of recorded locations ({@link LocationStore}).
 */
public class LocationStore2 implements LocationStore {

    public static volatile LocationStore2 instance;

    public final Context context;

    public static LocationStore2 getInstance(Context context) {
        if (instance == null) {
            synchronized (LocationStore2.class) {
                if (instance == null) {
                    instance = new LocationStore2(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public LocationStore2(Context context) {
        this.context = context;
    }

    /**
     * Inserts the location; when {@code recordHistory} is true it also goes to
     * {@link LocationHistoryDAO#record}, the path history.
     */
    public void persist(TSLocation location, boolean recordHistory) {
        // TODO(GAPS C)
    }

    @Override
    public boolean unlock() {
        // TODO(GAPS C)
        return false;
    }

    @Override
    public LocationModel first() {
        // TODO(GAPS C)
        return null;
    }

    @Override
    public List<LocationModel> getAllLocations() {
        // TODO(GAPS C)
        return null;
    }

    @Override
    public List<LocationModel> queryLocations(LocationQuery query) {
        // TODO(GAPS C)
        return null;
    }

    @Override
    public List<LocationModel> getRecentLocations(Integer max) {
        // TODO(GAPS C)
        return null;
    }

    @Override
    public void pruneToCount(int max) {
        // TODO(GAPS C)
    }

    @Override
    public void insertAll(List<LocationModel> list) {
        // TODO(GAPS C)
    }

    @Override
    public boolean insert(LocationModel location) {
        // TODO(GAPS C)
        return false;
    }

    @Override
    public boolean insertLocation(TSLocation location) {
        // TODO(GAPS C)
        return false;
    }

    @Override
    public boolean deleteAll(List<LocationModel> list) {
        // TODO(GAPS C)
        return false;
    }

    @Override
    public boolean delete(LocationModel location) {
        // TODO(GAPS C)
        return false;
    }

    @Override
    public boolean clear() {
        // TODO(GAPS C)
        return false;
    }

    @Override
    public void close() {
        // TODO(GAPS C)
    }

    @Override
    public int count() {
        // TODO(GAPS C)
        return 0;
    }

    @Override
    public String toJsonString(JSONObject json) {
        // TODO(GAPS C)
        return null;
    }
}
