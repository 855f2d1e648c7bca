package com.dorbefen.locationmanager.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of every service here: on start it goes foreground, reports its launch to
 * {@link FgsLaunchGate} (launched or failed), handles the intent and stops when done.
 */
public abstract class AbstractService extends Service {

    public enum StartResult {
        STARTED,
        /** The platform refused a background start; kept for {@link #drainFailedLaunches}. */
        DEFERRED,
        FAILED
    }

    public static StartResult startForegroundService(Context context, Intent intent) {
        // TODO(GAPS E)
        return null;
    }

    /** Starts again the launches that were deferred. */
    public static void drainFailedLaunches(Context context, String reason) {
        // TODO(GAPS E)
    }

    /** @return whether the queued intent's work is still wanted */
    public static boolean isRequestActive(Context context, Intent intent) {
        // TODO(GAPS E)
        return false;
    }

    public static void stop(Context context, Class<?> serviceClass) {
        // TODO(GAPS E)
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
