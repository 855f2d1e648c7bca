/*
 * Handles an EXIT of the stationary geofence in a fixed order: first the enabled check, then
 * StationaryExitGuard's verdict against the stored stationary location, then the null-location
 * check. Only an exit that passes all three produces events. A genuine exit always emits a
 * locationUpdate first. After that it either posts a motion change and re-arms or changes pace, or
 * starts TrackingService. The TSGeofenceManager and TSConfig singletons are the state read and
 * changed along the way.
 */
package com.dorbefen.locationmanager.geofence;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.DetectedActivity;

import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.core.MotionActivityProcessor;
import com.dorbefen.locationmanager.event.LocationEvent;
import com.dorbefen.locationmanager.event.LocationUpdate;
import com.dorbefen.locationmanager.event.MotionChangeEvent;
import com.dorbefen.locationmanager.location.LocationAuthorization;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.locationmanager.util.TSEventBus;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;

/**
 * {@link StationaryExitStrategy} handling an EXIT of the stationary geofence.
 *
 * <p>Spurious exits (judged by {@link StationaryExitGuard}) are ignored and the stationary
 * geofence keeps being monitored. Otherwise a locationupdate is emitted with the raw fix and,
 * depending on the tracking mode, a motionchange is posted or {@link TrackingService} is started.
 */
public class GeofenceManagerStationaryExitStrategy implements StationaryExitStrategy {

    /**
     * The guard is evaluated before location is null-checked, so it receives the trigger location
     * even when that location is null.
     */
    public static void handleExit(Context context, Location location, Runnable highAccuracyCallback, String TAG) {
        TSGeofenceManager tsGeofenceManager = TSGeofenceManager.getInstance(context);

        TSConfig config = TSConfig.getInstance(context);

        if (!config.getEnabled()) {
            TSLog.logger.warn(TSLog.warn("Stationary geofence exit fired while disabled <IGNORED>"));
            // While disabled, the stationary region is removed rather than re-armed, so this fence
            // cannot fire again until monitoring is restarted elsewhere.
            tsGeofenceManager.stopMonitoringStationaryRegion();
            return;
        }

        // The stored stationary location is both the reference for the guard and the point the
        // region is re-armed around whenever an exit is ignored.
        Location geoLocation = tsGeofenceManager.getStationaryLocation();

        StationaryExitGuard.Verdict v = StationaryExitGuard.evaluate(config, geoLocation, location);
        if (v.spurious) {
            boolean stillPossiblyInside = v.stillPossiblyInside;
            // A plain cancel line is logged only when the fix is still possibly inside with
            // acceptable accuracy. Any poor-accuracy verdict gets the boxed log with distance,
            // accuracy, radius and minimum possible distance.
            if (stillPossiblyInside && !v.poorAccuracy) {
                TSLog.logger.warn(TSLog.cancel("Ignoring spurious stationary geofence EXIT (still possibly inside)"));
            } else {
                String reasonText = (stillPossiblyInside) ? "poor accuracy & still possibly inside" : "poor accuracy";
                TSLog.logger.warn(
                    TSLog.header("Ignoring stationary geofence EXIT (" + reasonText + ")") +
                    TSLog.boxRow("distance=" + v.distance + "m, accuracy=" + v.accuracy + "m, radius=" + v.radius + "m") +
                    TSLog.boxRow("minPossibleDistance=" + v.minPossibleDistance + "m") +
                    TSLog.boxRow("\uD83D\uDCCD Stationary=" + geoLocation) +
                    TSLog.boxRow("\uD83D\uDCCD Trigger=" + location) +
                    "\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550"
                );
            }

            // Spurious exit – keep monitoring the stationary geofence.
            tsGeofenceManager.startMonitoringStationaryRegion(geoLocation);

            return;
        }

        if (location == null) {
            TSLog.logger.warn(TSLog.warn(TAG + "Stationary geofence EXIT with null triggeringLocation <IGNORED>"));
            // Re-arming around the stored location means a null trigger does not leave the
            // stationary fence unmonitored.
            tsGeofenceManager.startMonitoringStationaryRegion(geoLocation);
            return;
        }

        // Emit a locationupdate immediately with the raw fix.
        TSEventBus.get().emit(
                "locationUpdate",
                new LocationUpdate(location, config.getIsMoving())
        );

        // Outside location-tracking mode post a motionchange; otherwise start TrackingService.
        if (!config.isLocationTrackingMode()) {
            TSLocation stationaryLocation = new TSLocation(context, 0, location);
            try {
                LocationEvent event = LocationEvent.buildWithTSLocation(stationaryLocation);
                // A JSONException while building the event is only logged, and the high-accuracy
                // or region step below still runs.
                EventBus.getDefault().post(new MotionChangeEvent(event));
            } catch (JSONException e) {
                e.printStackTrace();
                TSLog.logger.error(TSLog.error(e.getMessage()), e);
            }

            // In high-accuracy geofence mode, the optional callback runs before changePace, and no
            // new stationary region is armed here.
            if (config.geo().geofenceModeHighAccuracy) {
                if (highAccuracyCallback != null) {
                    highAccuracyCallback.run();
                }
                TSGeofenceManager.changePace(context, true, null);
            } else {
                // Start monitoring a new stationary region around the trigger location.
                tsGeofenceManager.startMonitoringStationaryRegion(location);
            }
        } else {
            // Without activity permission, STILL is assumed and tracking always starts.
            boolean isAllowedActivityType = true;
            // STILL bypasses the trigger-activity check at the condition below, so it
            // always starts tracking.
            int activityType = DetectedActivity.STILL;
            // Example: with permission granted and a detected activity that is neither STILL nor a
            // configured trigger activity, isAllowedActivityType is false and tracking does not
            // start. A detected STILL starts tracking regardless of the trigger list.
            if (LocationAuthorization.hasActivityPermission(context)) {
                activityType = MotionActivityProcessor.getInstance().getActivityType();
                isAllowedActivityType = config.activity().hasTriggerActivity(activityType);
            }
            if (isAllowedActivityType || activityType == DetectedActivity.STILL) {
                // Start TrackingService.
                TrackingService.start(context, true);
            }
        }

        // The debug sound and summary log run for every exit that got past the guard and null
        // check, in both tracking modes.
        TSMediaPlayer.getInstance().debug(context, "tslocationmanager_zap_fast");

        TSLog.logger.info(
                TSLog.header(TAG + "Stationary geofence EXIT") +
                TSLog.boxRow("\uD83D\uDCCD " + location)
        );
    }

    @Override
    public void onStationaryExit(Context context, Location location) {
        // No high-accuracy callback is passed, so in high-accuracy mode only changePace runs after
        // the motion change.
        handleExit(context, location, null, "StationaryGeofenceReceiver: ");
    }
}
