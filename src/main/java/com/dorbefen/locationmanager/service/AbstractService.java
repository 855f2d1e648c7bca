package com.dorbefen.locationmanager.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.core.NotificationFactory;
import com.dorbefen.locationmanager.core.ServiceLaunchInfo;
import com.dorbefen.locationmanager.location.SingleLocationRequest;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.scheduler.ScheduleService;
import com.dorbefen.locationmanager.util.TSEventBus;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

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

    /** The one foreground notification, shared with the location jobs. */
    public static final int NOTIFICATION_ID = 9942585;

    /** Launches the platform refused, started again by {@link #drainFailedLaunches}. */
    public static final Queue<Intent> failedLaunches = new ConcurrentLinkedQueue<>();

    /**
     * Returns DEFERRED with the intent kept, or FAILED with nothing kept; never throws a
     * RuntimeException.
     */
    public static StartResult startForegroundService(Context context, Intent intent) {
        try {
            // The IllegalStateException catch must stay ahead of the RuntimeException one, its
            // supertype.
            ContextCompat.startForegroundService(context, intent);
            return StartResult.STARTED;
        } catch (IllegalStateException e) {
            // ForegroundServiceStartNotAllowedException (API 31+) is an IllegalStateException too:
            // the app may not start a service from the background now.
            deferLaunch(intent, e);
            return StartResult.DEFERRED;
        } catch (RuntimeException e) {
            TSLog.logger.error(TSLog.error("Failed to start " + intent.getComponent() + ": " + e.getMessage()), e);
            return StartResult.FAILED;
        }
    }

    /** Starts again the launches that were deferred. */
    public static void drainFailedLaunches(Context context, String reason) {
        // Only the launches kept before this call: one refused again is kept for the next drain.
        for (int n = failedLaunches.size(); n > 0; n--) {
            // Null if another thread emptied the queue first.
            Intent intent = failedLaunches.poll();
            if (intent == null) break;
            // Work no longer wanted is dropped here rather than started and stopped again.
            if (!isRequestActive(context, intent)) {
                TSLog.logger.info(TSLog.cancel("Dropping deferred launch (request no longer active): " + intent));
                continue;
            }
            TSLog.logger.info(TSLog.info("Retrying deferred launch (" + reason + "): " + intent));
            // A second refusal puts the intent back at the tail, beyond this loop's count.
            startForegroundService(context, intent);
        }
    }

    /** @return whether the queued intent's work is still wanted */
    public static boolean isRequestActive(Context context, Intent intent) {
        ComponentName component = intent.getComponent();
        // An intent with no component falls through to the enabled check at the end.
        String className = (component != null) ? component.getClassName() : "";
        TSConfig config = TSConfig.getInstance(context);
        if (className.equals(ScheduleService.class.getName())) {
            return true;
        }
        if (className.equals(LocationRequestService.class.getName())) {
            // An intent without the id extra looks up -1. An unknown or finished request is no
            // longer wanted.
            SingleLocationRequest request = TSLocationManager.getInstance(context)
                .getRequest(intent.getIntExtra(LocationRequestService.EXTRA_REQUEST_ID, -1));
            return request != null && !request.isFinished();
        }
        if (className.equals(TrackingService.class.getName())) {
            return config.getEnabled() && config.getIsMoving();
        }
        // Geofencing, polygon geofencing and motion activity.
        return config.getEnabled();
    }

    public static void stop(Context context, Class<?> serviceClass) {
        context.stopService(new Intent(context, serviceClass));
    }

    private static void deferLaunch(Intent intent, Exception e) {
        TSLog.logger.warn(TSLog.warn("Launch deferred, the platform refused a background start of "
            + intent.getComponent() + ": " + e.getMessage()));
        failedLaunches.add(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String name = getClass().getSimpleName();
        try {
            // After startForegroundService the service must call startForeground promptly or the
            // platform stops the app, so it comes before any work.
            startForeground(NOTIFICATION_ID, NotificationFactory.build(this));
        } catch (RuntimeException e) {
            if (e instanceof IllegalStateException) {
                // A background-start refusal is kept for the next drain; any other failure is only
                // logged.
                deferLaunch(intent, e);
            } else {
                TSLog.logger.error(TSLog.error(name + " failed to go foreground: " + e.getMessage()), e);
            }
            TSEventBus.get().emit(FgsLaunchGate.EVENT_FGS_LAUNCH_FAILED, name);
            // stopSelf(startId) ends the service only if no later start arrived, so a newer intent
            // keeps it running.
            stopSelf(startId);
            // Not recreated after the process is killed; refused launches come back only through
            // drainFailedLaunches.
            return START_NOT_STICKY;
        }
        TSEventBus.get().emit(FgsLaunchGate.EVENT_FGS_LAUNCHED, new ServiceLaunchInfo(name));
        // The service stays up until the subclass runs done. A subclass that never runs it stays
        // in the foreground.
        handleIntent(intent, () -> stopSelf(startId));
        return START_NOT_STICKY;
    }

    /**
     * Handles the intent the service was started with.
     *
     * @param done run once the work is done; stops the service
     */
    protected abstract void handleIntent(Intent intent, Runnable done);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
