package com.dorbefen.locationmanager.adapter.callback;

import com.dorbefen.locationmanager.data.LocationModel;

import java.util.List;

/**
 * Callback of a stored-locations query: the records, or an error code.
 */
public interface TSGetLocationsCallback {
    void onSuccess(List<LocationModel> records);

    /**
     * BackgroundGeolocation.getLocations never calls this; it reports only success.
     */
    void onFailure(Integer error);
}
