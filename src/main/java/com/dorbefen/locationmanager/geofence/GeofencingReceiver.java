package com.dorbefen.locationmanager.geofence;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.AbstractService;
import com.dorbefen.locationmanager.util.Util;

import java.util.concurrent.atomic.AtomicBoolean;

public class GeofencingReceiver extends BroadcastReceiver
{
    // Request code passed to PendingIntent.getBroadcast
    public static final int requestCode = 0;

    /**
     * Fallback timeout after which the PendingResult is released even if processing
     * has not signalled completion.
     */
    public static final long resultTimeoutMs = 7_500L;

    /**
     * Delay between the finish-once runnable running and {@code finish()} being called
     * on the PendingResult.
     */
    public static final long finishDelayMs = 500L;

    /**
     * Create the {@link PendingIntent} which will be used
     * for geofence events triggered by Google Play aka "GeofencingAPI"
     */
    public static PendingIntent getPendingIntent(Context context) {
        Intent intent = new Intent(context, GeofencingReceiver.class);
        // The fixed data URI, requestCode 0 and FLAG_UPDATE_CURRENT make every call resolve to the
        // same PendingIntent. This lets removeGeofences(PendingIntent) match what was registered.
        intent.setData(Uri.parse("tslocationmanager://geofence/events"));
        return PendingIntent.getBroadcast(context, requestCode, intent, Util.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Ensure the plugin is initialized for cold wakes.
        try {
            // A bootstrap failure is only logged. Event processing still continues.
            BackgroundGeolocation.getInstance(context.getApplicationContext());
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error("GeofencingReceiver bootstrap failed: " + e.getMessage()), e);
        }

        AbstractService.drainFailedLaunches(
                context.getApplicationContext(),
                "geofence-delivery"
        );

        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // Returns before goAsync, so the broadcast completes synchronously with nothing left to
        // finish.
        if (event == null) {
            TSLog.logger.warn(TSLog.warn("GeofencingReceiver: GeofencingEvent.fromIntent returned null <IGNORED>"));
            return;
        }

        // goAsync + finish-once: the PendingResult is finished when processing completes
        // or after the timeout, whichever comes first.
        final PendingResult pendingResult = goAsync();

        final java.util.concurrent.atomic.AtomicBoolean finished =
                new java.util.concurrent.atomic.AtomicBoolean(false);
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        final Runnable finishOnce = new Runnable() {
            @Override
            public void run() {
                // compareAndSet ensures finish is scheduled exactly once, whether the processor or
                // the timeout gets here first.
                if (finished.compareAndSet(false, true)) {
                    // Drops the pending timeout when the processor completes first. When the
                    // timeout itself is running, this is harmless.
                    mainHandler.removeCallbacks(this);
                    mainHandler.postDelayed(() -> pendingResult.finish(), finishDelayMs);
                }
            }
        };

        // In the worst case finish happens resultTimeoutMs + finishDelayMs = 8000 ms after
        // receipt.
        mainHandler.postDelayed(finishOnce, resultTimeoutMs);

        // The processor is expected to run finishOnce when done. Otherwise only the timeout
        // releases the broadcast.
        GeofencingProcessor.handleGeofencingEvent(context.getApplicationContext(), event, finishOnce);
    }
}
