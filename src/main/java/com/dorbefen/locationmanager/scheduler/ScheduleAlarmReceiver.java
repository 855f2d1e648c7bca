/*
 * Receives the one-shot alarm broadcasts that TSScheduleManager sets, logs each action and passes
 * the stationary-check action on to the SLC location provider; any other action is only logged.
 */
package com.dorbefen.locationmanager.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.location.SlcLocationProvider;
import com.dorbefen.locationmanager.logger.TSLog;

/**
 * Receives the one-shot alarms of {@link TSScheduleManager} and hands each action on.
 */
public class ScheduleAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        TSLog.logger.info(TSLog.notice("oneShot fired: " + action));
        // The comparison is made from the constant's side, so an intent with a null action matches
        // nothing instead of throwing.
        if (SlcLocationProvider.ACTION_STATIONARY_CHECK.equals(action)) {
            SlcLocationProvider.getInstance(context).onStationaryCheck();
        }
    }
}
