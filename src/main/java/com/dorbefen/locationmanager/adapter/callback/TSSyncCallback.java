package com.dorbefen.locationmanager.adapter.callback;

import com.dorbefen.locationmanager.data.LocationModel;

import java.util.List;

/**
 * Callback of an upload of the stored locations: the records uploaded, or an error.
 */
public interface TSSyncCallback {
    /**
     * These records are already deleted from the store. The list is empty when nothing was stored.
     */
    void onSuccess(List<LocationModel> records);

    void onFailure(String error);
}
