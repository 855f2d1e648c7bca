package com.dorbefen.locationmanager.config.state;

import com.google.android.gms.location.DetectedActivity;

import java.util.Locale;

/**
 * Snapshot of the motion-activity options, built by {@code TSConfig.activity()}.
 */
public class ActivityState {

    public final boolean disableMotionActivityUpdates;
    /** Comma list of activity names, e.g. "in_vehicle, on_bicycle, on_foot, running, walking". */
    public final String triggerActivities;

    public ActivityState(boolean disableMotionActivityUpdates, String triggerActivities) {
        this.disableMotionActivityUpdates = disableMotionActivityUpdates;
        this.triggerActivities = triggerActivities;
    }

    /**
     * @param activityType A {@link DetectedActivity} type.
     * @return Whether {@link #triggerActivities} names that activity.
     */
    public boolean hasTriggerActivity(int activityType) {
        // A null list names no activity.
        if (triggerActivities == null) return false;
        for (String name : triggerActivities.split(",")) {
            // Names are trimmed and lowercased, so " Walking" matches. Locale.US keeps lowercasing
            // the same in every locale, Turkish included.
            if (activityTypeOf(name.trim().toLowerCase(Locale.US)) == activityType) return true;
        }
        return false;
    }

    /** The DetectedActivity type of a trigger-activity name, or -1 when it names none. */
    public static int activityTypeOf(String name) {
        switch (name) {
            case "in_vehicle": return DetectedActivity.IN_VEHICLE;
            case "on_bicycle": return DetectedActivity.ON_BICYCLE;
            case "on_foot":    return DetectedActivity.ON_FOOT;
            case "running":    return DetectedActivity.RUNNING;
            case "walking":    return DetectedActivity.WALKING;
            // Unknown names map to -1, so a call with -1 matches any unknown name in the list.
            default:           return -1;
        }
    }
}
