/*
 * Bootstraps the library once per process and runs the operations on stored locations. getInstance
 * builds one instance from the application context. Its constructor registers the instance on
 * EventBus, runs the registration migration, and restores geofences and tracking after a reboot
 * before validating the license. Each EventBus event it receives is forwarded by name to
 * EventManager. The location calls delegate to SQLiteLocationStore, most of them on the shared
 * daemon pool, so their callbacks run on a pool thread. sync locks the stored batch, posts it with
 * post(), and then deletes or unlocks it depending on the HTTP status.
 */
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
import com.dorbefen.locationmanager.core.SQLiteLocationStore;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.LocationQuery;
import com.dorbefen.locationmanager.event.EventManager;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.LocationErrorEvent;
import com.dorbefen.locationmanager.event.MotionChangeEvent;
import com.dorbefen.locationmanager.event.SecurityExceptionEvent;
import com.dorbefen.locationmanager.geofence.TSGeofenceManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's entry point: getting the instance bootstraps it, and it carries the data calls
 * on the stored locations (query, insert, destroy, count, sync) plus the shared main-thread
 * handler and thread pool.
 */
public class BackgroundGeolocation {

    /**
     * Volatile so the double-checked read in getInstance never sees a partly built instance.
     */
    public static volatile BackgroundGeolocation instance;
    private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Numbers the pool's threads; incrementAndGet starts at 1, so the first thread is named
     * BackgroundGeolocation-1.
     */
    private static final AtomicInteger THREAD_COUNT = new AtomicInteger();
    /**
     * A cached pool creates threads on demand and reuses idle ones, so concurrent sync, insert and
     * query calls never wait for each other. Daemon threads do not keep the process alive.
     */
    private static final ExecutorService THREAD_POOL = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "BackgroundGeolocation-" + THREAD_COUNT.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });
    // The instance registered on greenrobot's EventBus; a later instance takes its place.
    private static BackgroundGeolocation subscriber;

    public final Context context;

    /**
     * Double-checked locking: the unsynchronized first test keeps later calls lock-free, and the
     * second test inside the lock stops two racing threads from each building an instance.
     */
    public static BackgroundGeolocation getInstance(Context context) {
        if (instance == null) {
            synchronized (BackgroundGeolocation.class) {
                if (instance == null) {
                    // The application context is stored, so no Activity passed by a caller is kept
                    // alive by the singleton.
                    instance = new BackgroundGeolocation(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * The constructor is public, so building another instance makes that instance the EventBus
     * subscriber in place of the earlier one.
     */
    public BackgroundGeolocation(Context context) {
        this.context = context;
        // Subscribing before the boot steps means an event posted while they run already reaches
        // this instance.
        subscribe(this);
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
        // Runs on every construction, after the boot handling.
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

    /** Registers bg on EventBus in place of the earlier instance, so each post is handed on once. */
    private static synchronized void subscribe(BackgroundGeolocation bg) {
        // Unregistering the previous subscriber means at most one instance receives each event.
        if (subscriber != null) EventBus.getDefault().unregister(subscriber);
        subscriber = bg;
        EventBus.getDefault().register(bg);
    }

    // POSTING: EventManager is safe on any thread and hands client delivery to the main thread
    // itself, so each event keeps its order with the events emitted beside it.
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMotionChangeEvent(MotionChangeEvent event) {
        EventManager.getInstance(context).emit("motionchange", event);
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onGeofenceEvent(GeofenceEvent event) {
        EventManager.getInstance(context).emit("geofence", event);
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onSecurityExceptionEvent(SecurityExceptionEvent event) {
        // Error code 1: location permission denied.
        EventManager.getInstance(context).emit("locationerror", new LocationErrorEvent(1));
    }

    public void getLocations(LocationQuery query, TSGetLocationsCallback callback) {
        // onFailure is never called here; the result is delivered on a pool thread, not the main
        // thread.
        THREAD_POOL.execute(() -> callback.onSuccess(SQLiteLocationStore.getInstance(context).queryLocations(query)));
    }

    /** The callback gets the new record's uuid. */
    public void insertLocation(JSONObject params, TSInsertLocationCallback callback) {
        THREAD_POOL.execute(() -> {
            SQLiteLocationStore store = SQLiteLocationStore.getInstance(context);
            try {
                // When params has no uuid or an empty one, a random UUID is generated and written
                // into params. The stored JSON and the callback then carry the same id, and the
                // caller's object is changed.
                String uuid = params.optString("uuid");
                if (uuid.isEmpty()) {
                    uuid = UUID.randomUUID().toString();
                    params.put("uuid", uuid);
                }
                // The record is timestamped with the current epoch milliseconds. A false return
                // from insert is reported through onFailure with the uuid.
                if (store.insert(new LocationModel(uuid, System.currentTimeMillis(), store.toJsonString(params)))) {
                    callback.onSuccess(uuid);
                } else {
                    callback.onFailure("Failed to insert location " + uuid);
                }
            } catch (JSONException e) {
                callback.onFailure(e.getMessage());
            }
        });
    }

    public void destroyLocation(String uuid) {
        // Runs synchronously on the calling thread. The model carries only the uuid, with
        // timestamp 0 and no JSON.
        SQLiteLocationStore.getInstance(context).delete(new LocationModel(uuid, 0, null));
    }

    public void destroyLocations() {
        // Runs in the background and reports neither success nor failure.
        THREAD_POOL.execute(() -> SQLiteLocationStore.getInstance(context).clear());
    }

    public void destroyLocations(TSEmptyResultCallback callback) {
        THREAD_POOL.execute(() -> {
            if (SQLiteLocationStore.getInstance(context).clear()) {
                callback.onSuccess();
            } else {
                callback.onFailure("Failed to destroy locations");
            }
        });
    }

    /** @return the number of stored locations */
    public int getCount() {
        // Queries the store synchronously on the calling thread.
        return SQLiteLocationStore.getInstance(context).count();
    }

    /**
     * Posts the stored records as JSON to the configured url; on a 2xx answer deletes them and
     * hands them to the callback, otherwise keeps them and reports the failure.
     */
    public void sync(TSSyncCallback callback) {
        THREAD_POOL.execute(() -> {
            SQLiteLocationStore store = SQLiteLocationStore.getInstance(context);
            String url = TSConfig.getInstance(context).getUrl();
            // The locked batch is released only on failure through unlock(). On success it is
            // removed with deleteAll instead.
            List<LocationModel> records = store.lock();
            if (records.isEmpty()) {
                // An empty batch is reported as success with the empty list; no request is made
                // and unlock is not called.
                callback.onSuccess(records);
                return;
            }
            String error;
            try {
                JSONArray body = new JSONArray();
                for (LocationModel record : records) {
                    body.put(record.toJSONObject());
                }
                // Any status is returned rather than thrown, so a 500 answer reaches the status
                // check below.
                int status = post(url, body.toString());
                // Only 200 to 299 counts as delivered. For example, 204 deletes the batch, while
                // 304 or 404 keeps it.
                if (status >= 200 && status < 300) {
                    store.deleteAll(records);
                    TSLog.logger.info(TSLog.header("sync") + TSLog.boxRow("Uploaded " + records.size()
                            + " locations to " + url + ", HTTP " + status)
                            + "\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                    callback.onSuccess(records);
                    return;
                }
                error = "HTTP " + status;
            } catch (IOException | JSONException e) {
                // A malformed url throws MalformedURLException, which is an IOException, so it
                // ends here too.
                error = e.toString();
            }
            // Every failure path reaches this line, whether from a non-2xx status or an exception,
            // so the kept records can be picked up by a later sync.
            store.unlock();
            TSLog.logger.warn(TSLog.warn("sync to " + url + " failed, " + records.size()
                    + " locations kept: " + error));
            callback.onFailure(error);
        });
    }

    /** POSTs the JSON body; @return the HTTP status */
    public static int post(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Waits at most 15 s to connect and 30 s for each read; a timeout surfaces as an
            // IOException in sync.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Required before getOutputStream, which otherwise refuses to send a request body.
            connection.setDoOutput(true);
            // Closing the stream finishes the body before the status is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            return connection.getResponseCode();
        } finally {
            // Runs even when writing or reading throws, so the connection is released on every
            // path.
            connection.disconnect();
        }
    }
}
