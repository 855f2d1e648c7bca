package com.dorbefen.locationmanager.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.dorbefen.locationmanager.logger.TSLog;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the app's activities through {@link Application.ActivityLifecycleCallbacks}: whether one
 * has started, whether one is in the foreground, and whether the process is headless (no activity
 * alive, e.g. woken by a broadcast). Listeners of {@link #onHeadlessChange} hear when the
 * confirmed headless state ({@link #isHeadlessConfirmed()}) changes.
 */
public final class LifecycleManager implements Application.ActivityLifecycleCallbacks {

    /** Receives the new confirmed headless state. */
    @FunctionalInterface
    public interface Callback {
        void onChange(boolean headless);
    }

    public static volatile LifecycleManager instance;

    /**
     * The whole method is synchronized, so only one manager is made and registers its callbacks.
     */
    public static synchronized LifecycleManager getInstance(Context context) {
        if (instance == null) {
            instance = new LifecycleManager(context.getApplicationContext());
        }
        return instance;
    }

    public final Context context;

    // Activities are held weakly so a missed onDestroy cannot leak one. An activity first seen at
    // onStart or onResume (created before this manager registered) counts as alive too.
    private final Set<Activity> alive = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    private final Set<Activity> started = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();

    private boolean everStarted = false;
    // True from the destroy of an activity that is changing configuration until its re-creation,
    // so a rotation does not read as headless.
    private boolean recreating = false;
    private boolean settled = false;
    /**
     * Starts false, so listeners hear only when the process becomes headless, never an initial
     * non-headless state.
     */
    private boolean lastConfirmed = false;

    private LifecycleManager(Context context) {
        this.context = context;
        // Only an Application can register. With any other context the sets stay empty, so once
        // settled the process always reads as headless.
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(this);
        } else {
            TSLog.logger.warn(TSLog.warn("LifecycleManager: no Application context; activities are not watched"));
        }
        // Headless is confirmed only once the main looper has run a turn after this manager was
        // made: an activity being launched with the process has been created (and seen) by then.
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (this) {
                settled = true;
            }
            // The first confirmed state is reported here; if the process is headless, listeners
            // get true, since lastConfirmed starts false.
            notifyIfChanged();
        });
    }

    /** An activity of the app has started at least once in this process. */
    public synchronized boolean isStarted() {
        return everStarted;
    }

    /** No activity of the app is started (visible) now. */
    public synchronized boolean isBackground() {
        return started.isEmpty();
    }

    /** No activity of the app is alive: none created, or all destroyed. */
    public synchronized boolean isHeadless() {
        return alive.isEmpty() && !recreating;
    }

    /** Headless, and still so after the main looper had its chance to create an activity. */
    public synchronized boolean isHeadlessConfirmed() {
        return settled && isHeadless();
    }

    public void onHeadlessChange(Callback callback) {
        callbacks.add(callback);
    }

    private void notifyIfChanged() {
        boolean confirmed;
        synchronized (this) {
            confirmed = isHeadlessConfirmed();
            // If the state equals the last one reported, no callbacks run, so repeated lifecycle
            // calls notify only once.
            if (confirmed == lastConfirmed) return;
            lastConfirmed = confirmed;
        }
        TSLog.logger.debug(TSLog.info("LifecycleManager: headless=" + confirmed));
        // Listeners run outside the lock. The copy-on-write list lets one register during this
        // loop; it hears from the next change.
        for (Callback callback : callbacks) {
            callback.onChange(confirmed);
        }
    }

    private void seen(Activity activity, boolean visible) {
        synchronized (this) {
            alive.add(activity);
            // Any sighting ends a pending recreation, even a sighting of a different activity.
            recreating = false;
            if (visible) {
                started.add(activity);
                everStarted = true;
            }
        }
        notifyIfChanged();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        seen(activity, false);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        seen(activity, true);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        seen(activity, true);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        synchronized (this) {
            // Stopping leaves the activity alive, so a stopped app reads as background but not
            // headless.
            started.remove(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        synchronized (this) {
            started.remove(activity);
            alive.remove(activity);
            // A rotating last activity keeps isHeadless false until its re-created instance is
            // seen.
            if (activity.isChangingConfigurations()) recreating = true;
        }
        notifyIfChanged();
    }
}
