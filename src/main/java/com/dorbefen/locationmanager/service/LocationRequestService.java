package com.dorbefen.locationmanager.service;

import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;
import com.dorbefen.locationmanager.location.LocationRequestProcessor;
import com.dorbefen.locationmanager.location.SingleLocationRequest;
import com.dorbefen.locationmanager.location.TSLocationManager;

/**
 * Hands the locations of a request id to {@code LocationRequestProcessor}.
 */
public class LocationRequestService extends AbstractService {

    /** The request id the locations are for (an int extra). */
    public static final String EXTRA_REQUEST_ID = "requestId";

    @Override
    protected void handleIntent(Intent intent, Runnable done) {
        // -1 when the extra is missing.
        int requestId = intent.getIntExtra(EXTRA_REQUEST_ID, -1);
        LocationResult result = TSLocationManager.extractResult(intent);
        if (result != null) {
            SingleLocationRequest request = TSLocationManager.getInstance(this).getRequest(requestId);
            // An unknown id is the processor's to log and ignore.
            int requestType = (request != null) ? request.getAction() : 0;
            // Locations are delivered in batch order; the first outcome other than DELIVERED drops
            // the rest of the batch.
            for (Location location : result.getLocations()) {
                // Only DELIVERED leaves the request open for the next location.
                if (LocationRequestProcessor.deliver(this, requestType, requestId, location)
                        != LocationRequestProcessor.Outcome.DELIVERED) {
                    break;
                }
            }
        }
        // Runs whether or not the intent carried a result.
        done.run();
    }
}
