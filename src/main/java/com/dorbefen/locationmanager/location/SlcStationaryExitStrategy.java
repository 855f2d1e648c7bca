package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;

import androidx.work.Data;

import com.dorbefen.locationmanager.geofence.StationaryExitStrategy;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.workers.SingleLocationJob;

/**
 * Enqueues a {@link SingleLocationJob} when the stationary geofence is exited.
 */
public class SlcStationaryExitStrategy implements StationaryExitStrategy {

    public interface JobEnqueuer {
        void enqueue(Context context, int action, Data data);
    }

    // Optional replacement for enqueueing the job; SingleLocationJob is used when null.
    public static JobEnqueuer jobEnqueuer;

    @Override
    public void onStationaryExit(Context context, Location exitLocation) {
        TSMediaPlayer.getInstance()
                .debug(context, "tslocationmanager_zap_fast");

        TSLog.logger.info(TSLog.header("Stationary geofence EXIT") + TSLog.boxRow("📍 " + exitLocation));

        // persist=true: persist the resulting location.
        Data data = new Data.Builder()
                .putBoolean("isMoving",   true)
                .putBoolean("persist",    true)
                .build();
        // Read once into a local, so a concurrent change between the null check and the call
        // cannot cause a null call.
        JobEnqueuer enqueuer = jobEnqueuer;
        if (enqueuer != null) {
            // Action 1 (motion-change) is the same on both enqueue paths.
            enqueuer.enqueue(context, 1, data);
            return;
        }
        SingleLocationJob.enqueue(context, 1, data);
    }
}
