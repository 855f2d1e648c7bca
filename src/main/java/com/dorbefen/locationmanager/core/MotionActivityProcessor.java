package com.dorbefen.locationmanager.core;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.geofence.TSGeofenceManager;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads motion-activity results, keeps the current activity and changes pace: moving on a
 * trigger activity while stationary, stationary after {@code stopTimeout} of still.
 */
public class MotionActivityProcessor {

    public static volatile MotionActivityProcessor instance;

    /** The current {@link DetectedActivity} type. */
    public volatile int activityType = DetectedActivity.UNKNOWN;

    /** The activities the Transition API fallback reports (the ones it supports). */
    public static final int[] TRANSITION_ACTIVITIES = {
        DetectedActivity.IN_VEHICLE, DetectedActivity.ON_BICYCLE, DetectedActivity.RUNNING,
        DetectedActivity.WALKING, DetectedActivity.STILL
    };

    /** The stop-timeout timer: runs while moving and still; fires the change to stationary. */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable stopTimeoutRunnable = this::onStopTimeout;
    public volatile boolean stopTimerPending = false;
    public Context context;

    /**
     * Double-checked locking on a volatile field; the processor has no context until process sets
     * it.
     */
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
        Context ctx = context.getApplicationContext();
        TSConfig config = TSConfig.getInstance(ctx);
        if (!config.getEnabled()) {
            // No more results are wanted through this registration while disabled.
            TSLog.logger.warn(TSLog.warn("Refusing motion-activity result, enabled: false"));
            // With no client nothing is removed, and results may keep arriving through this
            // registration.
            ActivityUpdates.ActivityUpdateClient client = ActivityUpdates.obtainClient(ctx);
            if (client != null) {
                MotionActivityManager.removeUpdatesFor(client, pendingIntent);
            }
            return;
        }
        MotionActivityProcessor processor = getInstance();
        // Refreshed on every result; onStopTimeout relies on it to read the config and change
        // pace.
        processor.context = ctx;

        int type;
        int confidence;
        if (ActivityRecognitionResult.hasResult(intent)) {
            DetectedActivity activity = ActivityRecognitionResult.extractResult(intent).getMostProbableActivity();
            type = activity.getType();
            confidence = activity.getConfidence();
        } else if (ActivityTransitionResult.hasResult(intent)) {
            // The Transition API fallback: the activity last entered.
            List<ActivityTransitionEvent> events = ActivityTransitionResult.extractResult(intent).getTransitionEvents();
            ActivityTransitionEvent last = null;
            // Only ENTER events count; the last one in the list wins, so several events in one
            // result reduce to one activity.
            for (ActivityTransitionEvent event : events) {
                if (event.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_ENTER) last = event;
            }
            // A result with only EXIT events is ignored and leaves the current activity and timer
            // as they were.
            if (last == null) return;
            type = last.getActivityType();
            // Transition events carry no confidence, so they are reported as fully confident.
            confidence = 100;
        } else {
            TSLog.logger.warn(TSLog.warn("Motion-activity intent without a result: " + intent));
            return;
        }
        processor.onActivity(ctx, config, type, confidence);
    }

    public final void onActivity(Context ctx, TSConfig config, int type, int confidence) {
        // Set before any check so onStopTimeout sees the latest activity, including STILL while
        // stationary.
        activityType = type;
        boolean isMoving = config.getIsMoving();
        TSLog.logger.info(TSLog.header("Motion activity")
                + TSLog.boxRow(new DetectedActivity(type, confidence) + ", isMoving: " + isMoving));

        if (type == DetectedActivity.STILL) {
            // Still while moving: stationary once still for stopTimeout.
            if (isMoving) startStopTimer(config.geo().stopTimeout);
            return;
        }
        // Any activity other than STILL cancels the timer, even one that is not a trigger
        // activity.
        cancelStopTimer();
        if (!isMoving && config.activity().hasTriggerActivity(type)) {
            TSLog.logger.info(TSLog.notice("Trigger activity: changing pace to moving"));
            TSGeofenceManager.changePace(ctx, true, null);
        }
    }

    /** @param minutes the stopTimeout */
    public final synchronized void startStopTimer(long minutes) {
        // The timer measures still from the first still result; later ones do not restart it.
        if (stopTimerPending) return;
        stopTimerPending = true;
        TSLog.logger.info(TSLog.on("Stop-timeout timer: " + minutes + " min"));
        // The long multiply avoids int overflow: 5 minutes gives 300000 ms. Runs on the main
        // thread.
        handler.postDelayed(stopTimeoutRunnable, minutes * 60_000L);
    }

    public final synchronized void cancelStopTimer() {
        if (!stopTimerPending) return;
        stopTimerPending = false;
        handler.removeCallbacks(stopTimeoutRunnable);
        TSLog.logger.info(TSLog.cancel("Stop-timeout timer"));
    }

    public final void onStopTimeout() {
        synchronized (this) {
            // Cleared first so a STILL result arriving after this can start a fresh timer.
            stopTimerPending = false;
        }
        TSConfig config = TSConfig.getInstance(context);
        // Only a device still moving and enabled, and still still, changes pace.
        if (!config.getEnabled() || !config.getIsMoving() || activityType != DetectedActivity.STILL) return;
        TSLog.logger.info(TSLog.notice("Stop-timeout expired: changing pace to stationary"));
        TSGeofenceManager.changePace(context, false, null);
    }

    /**
     * The Motion API could not be started for {@code pendingIntent}: falls back to activity
     * transitions (the Transition API) on the same registration; should those fail too, the
     * updates are marked inactive.
     */
    public static void onUpdatesUnavailable(Context context, PendingIntent pendingIntent) {
        Context ctx = context.getApplicationContext();
        ActivityUpdates.ActivityUpdateClient client = ActivityUpdates.obtainClient(ctx);
        // Without a client neither API can be asked, so the updates are marked inactive at once.
        if (client == null) {
            MotionActivityManager.setActive(false);
            return;
        }
        List<ActivityTransition> transitions = new ArrayList<>();
        for (int activity : TRANSITION_ACTIVITIES) {
            transitions.add(new ActivityTransition.Builder()
                    .setActivityType(activity)
                    .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                    .build());
        }
        TSLog.logger.info(TSLog.on("Motion API unavailable: falling back to activity transitions"));
        // Only a failure changes state; on success the active flag is left as it was.
        client.requestActivityTransitionUpdates(new ActivityTransitionRequest(transitions), pendingIntent, e -> {
            TSLog.logger.warn(TSLog.warn("Activity transitions unavailable too: " + e.getMessage()));
            MotionActivityManager.setActive(false);
        });
    }

    /**
     * @return true when activity updates go to {@code MotionActivityReceiver}, false when they
     *         go through {@code FgsLaunchGate}
     */
    public static boolean useReceiverIntent() {
        // From Android 12 a foreground service may be refused when started from the background
        // for an activity update; the receiver handles the update without one.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }
}
