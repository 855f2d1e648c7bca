/*
 * Runs when a schedule toggles tracking. It reads the requested state from the start intent, logs
 * it as a box, stores it in TSConfig, emits a schedule event carrying it and then stops itself
 * through the done callback that AbstractService supplies.
 */
package com.dorbefen.locationmanager.scheduler;

import android.content.Intent;

import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.event.EventManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.AbstractService;

/**
 * Applies a schedule toggle: the enabled state and the {@code schedule} event.
 */
public class ScheduleService extends AbstractService {

    /** The enabled state the schedule switches to (a boolean extra). */
    public static final String EXTRA_ENABLED = "enabled";

    @Override
    protected void handleIntent(Intent intent, Runnable done) {
        // A missing extra reads as false, so a start intent without it switches tracking off.
        boolean enabled = intent.getBooleanExtra(EXTRA_ENABLED, false);
        // The header and row are closed here by the box's bottom line.
        TSLog.logger.info(TSLog.header("Schedule") + TSLog.boxRow((enabled ? "START" : "STOP") + " (enabled: " + enabled + ")")
            + "\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        TSConfig.getInstance(this).set(TSConfig.ENABLED, enabled);
        EventManager.getInstance(this).emit("schedule", new ScheduleEvent(enabled));
        // Runs synchronously, so the service is asked to stop as soon as the event has been handed
        // to EventManager.
        done.run();
    }
}
