package com.dorbefen.locationmanager.adapter.callback;

import com.dorbefen.locationmanager.event.LocationEvent;

/**
 * Callback of a location request: the location, or an error code.
 */
public interface TSLocationCallback {
    void onLocation(LocationEvent locationEvent);

    void onError(Integer errorCode);
}
