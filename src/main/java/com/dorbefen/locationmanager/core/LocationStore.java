/*
 * Declares the storage contract for recorded locations: unlocking, querying, inserting as
 * LocationModel or TSLocation, deleting, pruning to a count, counting, closing and JSON output.
 */
package com.dorbefen.locationmanager.core;

import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.LocationQuery;
import com.dorbefen.locationmanager.location.TSLocation;

import java.util.List;

import org.json.JSONObject;

public interface LocationStore {
    boolean unlock();
    LocationModel first();
    List<LocationModel> getAllLocations();
    List<LocationModel> queryLocations(LocationQuery query);
    List<LocationModel> getRecentLocations(Integer max);
    void pruneToCount(int max);
    void insertAll(List<LocationModel> list);
    boolean insert(LocationModel location);
    boolean insertLocation(TSLocation location);
    boolean deleteAll(List<LocationModel> list);
    boolean delete(LocationModel location);
    boolean clear();
    void close();
    int count();
    String toJsonString(JSONObject json);
}
