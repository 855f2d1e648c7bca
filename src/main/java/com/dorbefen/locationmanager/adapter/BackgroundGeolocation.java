package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.callback.TSEmptyResultCallback;
import com.dorbefen.locationmanager.adapter.callback.TSGetLocationsCallback;
import com.dorbefen.locationmanager.adapter.callback.TSInsertLocationCallback;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationQuery;
import com.dorbefen.locationmanager.event.EventManager;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.LocationErrorEvent;
import com.dorbefen.locationmanager.event.MotionChangeEvent;
import com.dorbefen.locationmanager.event.SecurityExceptionEvent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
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
    // The instance registered on greenrobot's EventBus; a later instance takes its place.
    private static BackgroundGeolocation subscriber;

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
        subscribe(this);
        // TODO(GAPS J)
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
