package com.dorbefen.locationmanager.scheduler;

import android.content.Context;

/**
 * One-shot alarms by action name: when one fires its action is handed on
 * ({@code SLC_STATIONARY_CHECK} to {@code SlcLocationProvider.onStationaryCheck}).
 */
public class TSScheduleManager {

    public static volatile TSScheduleManager instance;

    public final Context context;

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
        // TODO(GAPS H)
    }

    public void cancelOneShot(String action) {
        // TODO(GAPS H)
    }
}
