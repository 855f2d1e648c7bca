/*
 * Starts and stops motion-activity updates through an activity-update client and keeps the running
 * state in shared static fields. startUpdates checks config, tracking mode, geofence state and
 * permission. It then removes any registration left on the PendingIntent that is not in use and
 * requests updates. Both the success and failure callbacks pass the counter value read before the
 * request to activateIfCurrent. stopUpdates removes registrations for both PendingIntents, then
 * increments updateCounter and clears active under lock, so a late callback from an earlier start
 * cannot set active back to true.
 */
package com.dorbefen.locationmanager.core;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.state.GeoState;
import com.dorbefen.locationmanager.geofence.TSGeofenceManager;
import com.dorbefen.locationmanager.location.LocationAuthorization;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.motion.MotionActivityReceiver;
import com.dorbefen.locationmanager.service.AbstractService;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.service.FgsLaunchGate;
import com.dorbefen.locationmanager.util.Sensors;
import com.dorbefen.locationmanager.util.Util;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Manages starting and stopping of ActivityRecognition updates
 */
public final class MotionActivityManager {
    /**
     * Set to true only through activateIfCurrent or setActive, and cleared by stopUpdates.
     */
    public static AtomicBoolean active = new AtomicBoolean(false);
    /**
     * Generation number for start requests, incremented by each stopUpdates. Example: startUpdates
     * reads 0, stopUpdates raises it to 1 before the request callback runs, and the callback then
     * sees 1 != 0 and leaves active false.
     */
    public static final AtomicInteger updateCounter = new AtomicInteger(0);
    /**
     * Held for both the increment-and-clear in stopUpdates and the compare-and-set in
     * activateIfCurrent, so those two steps cannot interleave.
     */
    public static final Object lock = new Object();

    /**
     * @return Whether motion-activity updates have been started.
     */
    public static boolean isActive() {
        return active.get();
    }

    /**
     * Requests motion-activity updates from the Google Play Services Activity Recognition API.
     */
    public static void startUpdates(Context context) {
        // Config, geofence, permission, client and PendingIntent lookups below all use the
        // application context.
        final Context appContext = context.getApplicationContext();
        TSConfig config = TSConfig.getInstance(appContext);
        GeoState geoState = config.geo();

        if (config.activity().disableMotionActivityUpdates) {
            return;
        }

        // Outside of location-tracking mode, updates are only needed for high-accuracy geofencing.
        if (!config.isLocationTrackingMode()) {
            TSGeofenceManager geofenceManager = TSGeofenceManager.getInstance(appContext);
            // Returns when high-accuracy geofence mode is off or when there are no geofences; both
            // must hold to continue.
            if (!geoState.geofenceModeHighAccuracy || !geofenceManager.hasGeofences()) {
                return;
            }
        }

        // Check ACTIVITY_RECOGNITION permission.
        if (!LocationAuthorization.hasActivityPermission(appContext)) {
            TSLog.logger.warn(TSLog.warn("Cannot start motion-activity updates:  permission is denied"));
            return;
        }

        TSLog.logger.info(TSLog.on("Start motion-activity updates"));

        final ActivityUpdates.ActivityUpdateClient client = ActivityUpdates.obtainClient(appContext);
        // With no client, nothing is requested and active keeps its current value.
        if (client == null) {
            return;
        }
        final PendingIntent intent  = getActivityIntent(appContext);

        // Remove any updates registered with the other PendingIntent.
        PendingIntent staleIntent = buildActivityIntent(appContext, null /* action */);
        // PendingIntent.equals compares the underlying system token, so this is true when
        // getActivityIntent chose the built intent; the stale one is then the receiver intent,
        // otherwise it is the built one.
        if (intent.equals(staleIntent)) {
            staleIntent = MotionActivityReceiver.getActivityPendingIntent(appContext);
        }

        // Both transition and plain activity updates are removed, so only the intent chosen above
        // keeps receiving events.
        client.removeActivityTransitionUpdates(staleIntent);
        client.removeActivityUpdates(staleIntent);


        // Read before the asynchronous request, so a stopUpdates that runs while it is in flight
        // makes this value stale.
        final int pendingUpdateCounter = updateCounter.get();

        client.requestActivityUpdates(0L, intent, (unused) -> {
            // Activity-updates running
            activateIfCurrent(pendingUpdateCounter);

        }, (error) -> {
            // Failure also marks updates active when still current, then the same intent is handed
            // to MotionActivityProcessor as a fallback.
            activateIfCurrent(pendingUpdateCounter);

            try {
                // Class.cast throws ClassCastException when the error is not an ApiException; the
                // catch branch logs only the message but takes the same fallback.
                ApiException e = ApiException.class.cast(error);
                TSLog.logger.warn(TSLog.warn(
                        "Failed to initiate motion-activity updates (ERROR CODE: " +
                        e.getStatusCode() + ", " + e.getStatusMessage() + ")." +
                        "  This device does not support the Motion API due to missing sensors (eg: gyroscope, accelerometer)." + Sensors.getInstance(context).print()
                ));
                // Fall back when the Motion API is unavailable.
                MotionActivityProcessor.onUpdatesUnavailable(appContext, intent);
            } catch (ClassCastException e) {
                TSLog.logger.warn(TSLog.warn("Failed to initiate motion-activity updates:  " + error.getMessage() + Sensors.getInstance(context).print()));
                // Fall back when the Motion API is unavailable.
                MotionActivityProcessor.onUpdatesUnavailable(appContext, intent);
            }
        });
    }

    /**
     * Stops ActivityRecognition updates using Google Play Services
     */
    public static void stopUpdates(Context context) {
        // The counter, the flag and the service stop below still run when no client can be
        // obtained.
        TSLog.logger.info(TSLog.off("Stop motion-activity updates"));
        ActivityUpdates.ActivityUpdateClient client = ActivityUpdates.obtainClient(context);
        if (client != null) {
            // Clears both possible PendingIntents, whichever one startUpdates used.
            removeUpdates(client, context.getApplicationContext());
        }

        synchronized (lock) {
            updateCounter.incrementAndGet();
            active.set(false);
        }

        // Stops ActivityRecognitionService after the counter and flag are reset.
        AbstractService.stop(context, ActivityRecognitionService.class);
    }

    /**
     * Sets the flag directly, without the counter check that activateIfCurrent does.
     */
    public static void setActive(boolean isActive) {
        active.set(isActive);
    }

    public static PendingIntent getActivityIntent(Context context) {
        // The choice here decides which PendingIntent startUpdates treats as stale.
        if (MotionActivityProcessor.useReceiverIntent()) {
            return MotionActivityReceiver.getActivityPendingIntent(context);
        } else {
            return buildActivityIntent(context, null);
        }
    }

    /**
     * Stop receiving activity recognition events.
     */
    public static void removeUpdates(ActivityUpdates.ActivityUpdateClient client, Context context) {
        // Built with a null action, so it matches the default intent that getActivityIntent
        // builds.
        removeUpdatesFor(client, buildActivityIntent(context, null));

        removeUpdatesFor(client, MotionActivityReceiver.getActivityPendingIntent(context));
    }

    public static void removeUpdatesFor(ActivityUpdates.ActivityUpdateClient client, PendingIntent pendingIntent) {
        client.removeActivityTransitionUpdates(pendingIntent);
        client.removeActivityUpdates(pendingIntent);
    }

    /**
     * Sets active only if no stopUpdates has run since the caller read the counter.
     */
    public static void activateIfCurrent(int pendingUpdateCounter) {
        // Activity-updates running, unless stopped in the meantime
        synchronized (lock) {
            if (updateCounter.get() == pendingUpdateCounter) {
                active.set(true);
            }
        }
    }

    /**
     * Builds a broadcast to FgsLaunchGate with a fixed data URI and request code 0; with
     * FLAG_UPDATE_CURRENT, equal intents resolve to the same PendingIntent. A null action leaves
     * the action unset, which the equality check in startUpdates relies on.
     */
    public static PendingIntent buildActivityIntent(Context context, String action) {
        Context ctx = context.getApplicationContext();
        Intent intent = new Intent(ctx, FgsLaunchGate.class);
        intent.setData(Uri.parse("tslocationmanager://service/activityrecognition"));
        if (action != null) {
            intent.setAction(action);
        }
        return PendingIntent.getBroadcast(ctx, 0, intent, Util.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
    }
}
