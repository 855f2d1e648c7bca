/*
 * Receives activity-recognition broadcasts and bootstraps the BackgroundGeolocation singleton. It
 * then drains failed launches and, only while the config reports enabled, hands each intent to
 * MotionActivityProcessor. getActivityPendingIntent builds the broadcast PendingIntent that
 * targets this receiver.
 */
package com.dorbefen.locationmanager.motion;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dorbefen.locationmanager.core.MotionActivityProcessor;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.AbstractService;
import com.dorbefen.locationmanager.util.Util;

/**
 * Receiver for Activity Recognition Updates.
 *
 * <p>Updates are delivered through a broadcast {@link PendingIntent}. Before dispatch the
 * {@link BackgroundGeolocation} singleton is bootstrapped.
 */
public class MotionActivityReceiver extends BroadcastReceiver {
    public static final int requestCode = 0;

    /**
     * Built from the application context with a fixed request code and data URI, so every call
     * matches the same PendingIntent, and FLAG_UPDATE_CURRENT refreshes it rather than creating a
     * second one.
     */
    public static PendingIntent getActivityPendingIntent(Context context) {
        Context ctx = context.getApplicationContext();
        Intent intent = new Intent(ctx, MotionActivityReceiver.class);
        intent.setData(Uri.parse("tslocationmanager://motion/activityrecognition"));
        return PendingIntent.getBroadcast(ctx, requestCode, intent, Util.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * This is the single receive method for all activity updates
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Context ctx = context.getApplicationContext();
        // A bootstrap failure is only logged; handling continues with the drain and the enabled
        // check below.
        try {
            BackgroundGeolocation.getInstance(ctx);
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error("MotionActivityReceiver bootstrap failed: " + e.getMessage()), e);
        }
        // Runs before the enabled check, so it happens even for events that are then refused.
        AbstractService.drainFailedLaunches(ctx, "activity-recognition-delivery");

        if (!TSConfig.getInstance(ctx).getEnabled()) {
            TSLog.logger.warn(TSLog.warn("Refusing to handle motion-activity event, enabled: false"));
            return;
        }

        MotionActivityProcessor.process(ctx, intent, getActivityPendingIntent(ctx));
    }
}
