package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.callback.TSEmptyResultCallback;
import com.dorbefen.locationmanager.adapter.callback.TSGetLocationsCallback;
import com.dorbefen.locationmanager.adapter.callback.TSInsertLocationCallback;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.core.BootDetector;
import com.dorbefen.locationmanager.core.LicenseManager;
import com.dorbefen.locationmanager.core.RegistrationMigration;
import com.dorbefen.locationmanager.data.LocationQuery;
import com.dorbefen.locationmanager.geofence.TSGeofenceManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * The library's entry point: getting the instance bootstraps it, and it carries the data calls
 * on the stored locations (query, insert, destroy, count, sync) plus the shared main-thread
 * handler and thread pool.
 */
public class BackgroundGeolocation {

    public static volatile BackgroundGeolocation instance;
    private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());
    private static final AtomicInteger THREAD_COUNT = new AtomicInteger();
    private static final ExecutorService THREAD_POOL = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "BackgroundGeolocation-" + THREAD_COUNT.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    public final Context context;

    public static BackgroundGeolocation getInstance(Context context) {
        if (instance == null) {
            synchronized (BackgroundGeolocation.class) {
                if (instance == null) {
                    instance = new BackgroundGeolocation(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public BackgroundGeolocation(Context context) {
        this.context = context;
        RegistrationMigration.runMigration(context);
        if (BootDetector.detectReboot(context)) {
            if (BootDetector.consumeGeofencesRebuildFlag(context)) {
                TSGeofenceManager.getInstance(context).reset();
            }
            TSConfig config = TSConfig.getInstance(context);
            // In location-tracking mode tracking is TrackingService's; geofences-only mode has none.
            if (BootDetector.consumeTrackingRearmFlag(context) && config.getEnabled() && config.isLocationTrackingMode()) {
                TSLog.logger.info(TSLog.on("Resume tracking after reboot, isMoving: " + config.getIsMoving()));
                TrackingService.start(context, config.getIsMoving());
            }
        }
        LicenseManager.getInstance().validate(context);
    }

    /** A handler on the main looper. */
    public static Handler getUiHandler() {
        return UI_HANDLER;
    }

    /** The shared pool for background work; its threads are daemons. */
    public static ExecutorService getThreadPool() {
        return THREAD_POOL;
    }

    public void getLocations(LocationQuery query, TSGetLocationsCallback callback) {
        // TODO(GAPS C)
    }

    /** The callback gets the new record's uuid. */
    public void insertLocation(JSONObject params, TSInsertLocationCallback callback) {
        // TODO(GAPS C)
    }

    public void destroyLocation(String uuid) {
        // TODO(GAPS C)
    }

    public void destroyLocations() {
        // TODO(GAPS C)
    }

    public void destroyLocations(TSEmptyResultCallback callback) {
        // TODO(GAPS C)
    }

    /** @return the number of stored locations */
    public int getCount() {
        // TODO(GAPS C)
        return 0;
    }

    /**
     * Posts the stored records as JSON to the configured url; on a 2xx answer deletes them and
     * hands them to the callback, otherwise keeps them and reports the failure.
     */
    public void sync(TSSyncCallback callback) {
        // TODO(GAPS C)
    }
}
