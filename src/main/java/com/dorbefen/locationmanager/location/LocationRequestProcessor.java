package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.location.Priority;

import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.event.LocationUpdate;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.TSEventBus;

/**
 * Translates a captured {@link Location} into the matching downstream events and
 * request results, for both watch-position and single-shot requests.
 */
public class LocationRequestProcessor {

    /**
     * Result of deliver(); a DELIVERED single request may still be collecting locations, while
     * FINISHED means it completed during this call.
     */
    public enum Outcome {
        /** Location was passed on to a watch-position or a still-running single request. */
        DELIVERED,
        /** Single-shot request finished and the location event was emitted. */
        FINISHED,
        /** No matching request was found — ignored. */
        ORPHANED,
        /** Motionchange request was rejected because the plugin is disabled. */
        REJECTED_DISABLED
    }

    public static Outcome deliver(Context context, int requestType, int requestId, Location location) {
        TSConfig config = TSConfig.getInstance(context);
        TSLocationManager manager = TSLocationManager.getInstance(context);
        TSEventBus eventBus = TSEventBus.get();

        // The extras bundle is attached up front so the requestId written later lands on the
        // location's own extras.
        Bundle extras = location.getExtras();
        if (extras == null) {
            extras = new Bundle();
            location.setExtras(extras);
        }

        // Request type 5: watch-position
        if (requestType == 5) {
            eventBus.emit("location", location);
            WatchPositionResult result = new WatchPositionResult(requestId, location);
            manager.onWatchPositionResult(result);
            return Outcome.DELIVERED;
        }

        // Every type other than 5 needs a registered single request; an unknown id is only logged
        // and dropped.
        SingleLocationRequest request = manager.getRequest(requestId);
        if (request == null) {
            TSLog.logger.warn(TSLog.info("Failed to find SingleLocationRequest: " + requestId) + ".  Ignored");
            return Outcome.ORPHANED;
        }

        // Request type 1: motionchange
        if (requestType == 1 && !config.getEnabled()) {
            TSLog.logger.warn(TSLog.warn("Attempt to get motionchange position while disabled"));
            request.finish();
            return Outcome.REJECTED_DISABLED;
        }

        // locationUpdate is emitted for every accepted single-request location, finished or not.
        eventBus.emit("locationUpdate", new LocationUpdate(location, config.getIsMoving()));
        extras.putInt("requestId", requestId);
        location.setExtras(extras);

        SingleLocationResult result = new SingleLocationResult(requestId, location);
        manager.onSingleLocationResult(result);

        // This is checked after onSingleLocationResult, since that call is what can mark the
        // request finished; only then is the "location" event emitted, once.
        if (request.isFinished()) {
            eventBus.emit("location", location);
            return Outcome.FINISHED;
        }
        return Outcome.DELIVERED;
    }

    /**
     * Picks the location request priority based on granted permissions:
     * high accuracy (100) with fine location permission, else balanced power (102).
     */
    public static int resolvePriority(Context context) {
        return LocationAuthorization.hasFineLocationPermission(context)
            ? Priority.PRIORITY_HIGH_ACCURACY
            : Priority.PRIORITY_BALANCED_POWER_ACCURACY;
    }
}
