package com.dorbefen.locationmanager.core;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.DetectedActivity;

/**
 * Reads motion-activity results, keeps the current activity and changes pace: moving on a
 * trigger activity while stationary, stationary after {@code stopTimeout} of still.
 */
public class MotionActivityProcessor {

    public static volatile MotionActivityProcessor instance;

    /** The current {@link DetectedActivity} type. */
    public volatile int activityType = DetectedActivity.UNKNOWN;

    public static MotionActivityProcessor getInstance() {
        if (instance == null) {
            synchronized (MotionActivityProcessor.class) {
                if (instance == null) {
                    instance = new MotionActivityProcessor();
                }
            }
        }
        return instance;
    }

    public int getActivityType() {
        return activityType;
    }

    /**
     * Handles one activity result.
     *
     * @param pendingIntent the registration the result came through
     */
    public static void process(Context context, Intent intent, PendingIntent pendingIntent) {
        // TODO(GAPS I)
    }

    /** The Motion API could not be started for {@code pendingIntent}. */
    public static void onUpdatesUnavailable(Context context, PendingIntent pendingIntent) {
        // TODO(GAPS I)
    }

    /**
     * @return true when activity updates go to {@code MotionActivityReceiver}, false when they
     *         go through {@code FgsLaunchGate}
     */
    public static boolean useReceiverIntent() {
        // TODO(GAPS I)
        return false;
    }
}
