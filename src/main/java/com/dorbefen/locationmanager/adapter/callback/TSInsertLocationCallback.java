package com.dorbefen.locationmanager.adapter.callback;

/**
 * Callback of a location insert: the new record's uuid, or an error.
 */
public interface TSInsertLocationCallback {
    /**
     * Gets the caller's uuid, or a generated one when that is missing or empty.
     */
    void onSuccess(String uuid);

    void onFailure(String error);
}
