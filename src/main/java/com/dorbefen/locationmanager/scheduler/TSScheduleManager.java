package com.dorbefen.locationmanager.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.Util;

/**
 * One-shot alarms by action name: when one fires its action is handed on
 * ({@code SLC_STATIONARY_CHECK} to {@code SlcLocationProvider.onStationaryCheck}).
 */
public class TSScheduleManager {

    public static volatile TSScheduleManager instance;

    public final Context context;

    /**
     * Double-checked locking over the volatile field. Only the application context is kept, so no
     * activity or service is held.
     */
    public static TSScheduleManager getInstance(Context context) {
        if (instance == null) {
            synchronized (TSScheduleManager.class) {
                if (instance == null) {
                    instance = new TSScheduleManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public TSScheduleManager(Context context) {
        this.context = context;
    }

    /**
     * Sets an alarm that hands {@code action} on after {@code delayMs}.
     *
     * @param exact whether the alarm must fire at that time
     */
    public void oneShot(String action, long delayMs, boolean exact) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // An alarm already set for this action is replaced, because its PendingIntent is equal.
        final PendingIntent pi = getPendingIntent(action, PendingIntent.FLAG_UPDATE_CURRENT);
        // Elapsed realtime counts deep sleep and ignores wall-clock changes; WAKEUP wakes the
        // device to deliver.
        final long triggerAt = SystemClock.elapsedRealtime() + delayMs;
        // Exact alarms need the exact-alarm grant from API 31; without it the alarm is inexact.
        if (exact && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms())) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi);
        } else {
            // Still fires while the device idles, but the platform may delay it.
            alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi);
        }
        // Truncated to whole seconds: 1500 ms logs as 1s.
        TSLog.logger.debug(TSLog.on("oneShot " + action + " in " + (delayMs / 1000L) + "s, exact: " + exact));
    }

    public void cancelOneShot(String action) {
        // FLAG_NO_CREATE gives null when no alarm was set for the action; there is then nothing to
        // cancel.
        final PendingIntent pi = getPendingIntent(action, PendingIntent.FLAG_NO_CREATE);
        if (pi == null) return;
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pi);
        // The PendingIntent is cancelled too, so a later NO_CREATE lookup finds none.
        pi.cancel();
        TSLog.logger.debug(TSLog.off("oneShot " + action));
    }

    /** One PendingIntent per action, to {@link ScheduleAlarmReceiver}. */
    public final PendingIntent getPendingIntent(String action, int flags) {
        final Intent intent = new Intent(context, ScheduleAlarmReceiver.class);
        intent.setAction(action);
        intent.setData(Uri.parse("tslocationmanager://scheduler/oneshot"));
        // Request code 0 and the data are shared, so the action alone keeps each alarm's
        // PendingIntent distinct.
        return PendingIntent.getBroadcast(context, 0, intent, Util.getPendingIntentFlags(flags));
    }
}
