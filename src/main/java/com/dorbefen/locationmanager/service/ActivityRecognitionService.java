package com.dorbefen.locationmanager.service;

/**
 * Handles the motion-activity results {@link FgsLaunchGate} routes here
 * ({@code MotionActivityProcessor.process}).
 */
public class ActivityRecognitionService extends AbstractService {
    // TODO(GAPS E)
}
