package com.dorbefen.locationmanager.adapter.callback;

/**
 * Callback of an operation without a result that may fail.
 */
public interface TSEmptyResultCallback {
    void onSuccess();

    /**
     * BackgroundGeolocation.destroyLocations calls this on the pool thread.
     */
    void onFailure(String error);
}
