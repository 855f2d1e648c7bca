package com.dorbefen.locationmanager.service;

import android.content.Intent;

import com.dorbefen.locationmanager.core.MotionActivityManager;
import com.dorbefen.locationmanager.core.MotionActivityProcessor;

/**
 * Handles the motion-activity results {@link FgsLaunchGate} routes here
 * ({@code MotionActivityProcessor.process}).
 */
public class ActivityRecognitionService extends AbstractService {

    @Override
    protected void handleIntent(Intent intent, Runnable done) {
        // The registration the result came through: the gate's broadcast with the same action.
        MotionActivityProcessor.process(this, intent,
            MotionActivityManager.buildActivityIntent(this, intent.getAction()));
        // process returns before this runs, so the service stops only after the result is handled.
        done.run();
    }
}
