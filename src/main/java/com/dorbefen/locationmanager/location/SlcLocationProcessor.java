package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;

import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.core.SQLiteLocationStore;
import com.dorbefen.locationmanager.event.EventManager;
import com.dorbefen.locationmanager.event.LocationEvent;
import com.dorbefen.locationmanager.event.LocationUpdate;
import com.dorbefen.locationmanager.event.MotionChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.util.TSEventBus;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;

/**
 * Shared processing for locations delivered to the SLC provider, so all paths
 * produce identical {@link TSLocation} objects and events.
 */
public final class SlcLocationProcessor {

    /**
     * Static helpers only.
     */
    private SlcLocationProcessor() {}

    /** Process a location with the default type (1). */
    public static void process(Context context, Location location) {
        // Type 1 is the default. Type 0 marks a motionchange position.
        process(context, location, 1, true);
    }

    /** Process a location with an explicit type flag. */
    public static void process(Context context, Location location, int type) {
        process(context, location, type, true);
    }

    /**
     * Processing pipeline: event bus → TSLocation → log → location event → optional persist.
     *
     * @param persistAndFilter false → the location is not persisted.
     */
    public static void process(Context context, Location location, int type, boolean persistAndFilter) {
        if (location == null) return;

        try {
            TSConfig config = TSConfig.getInstance(context);

            // Notify location update listeners.
            TSEventBus.get().emit("locationUpdate", new LocationUpdate(location, config.getIsMoving()));

            // A JSONException from here on skips the log, the location event and persistence.
            TSLocation tsLocation = new TSLocation(context, type, location);
            LocationEvent event = LocationEvent.buildWithTSLocation(tsLocation);

            // Log the new location; type 0 is a motionchange position.
            if (type == 0) {
                boolean isMoving = TSConfig.getInstance(context).getIsMoving();
                long age = System.currentTimeMillis() - location.getTime();
                String header = TSLog.header("motionchange LocationResult (" + age + "ms old)");
                String row = TSLog.boxRow("📍 " + location + ", time: " + location.getTime());
                TSLog.logger.info(header + row);

                TSLog.logger.info(TSLog.notice("Acquired motionchange position, isMoving: " + isMoving));

                TSMediaPlayer.getInstance()
                    .debug(context, isMoving ?
                            "tslocationmanager_chime_short_chord_up" :
                            "tslocationmanager_marimba_drop");
            } else {
                TSMediaPlayer.getInstance().debug(context, "tslocationmanager_ooooiii3_full_vol");
            }

            // Emit event to location listeners.
            EventManager.getInstance(context).emit("location", event);
            // Also post a motion change event.
            if (type == 0) {
                EventBus.getDefault()
                    .post(new MotionChangeEvent(event));
            }

            // When false, the location is still emitted but not stored.
            if (persistAndFilter) {
                SQLiteLocationStore.getInstance(context).persist(tsLocation, true);
            }

        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error("SlcLocationProcessor JSONException: " + e.getMessage()));
        }
    }
}
