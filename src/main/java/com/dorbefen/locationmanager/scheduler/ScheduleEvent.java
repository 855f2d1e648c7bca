package com.dorbefen.locationmanager.scheduler;

/**
 * A schedule toggle: the enabled state the schedule switched the plugin to.
 */
public class ScheduleEvent {

    public final boolean enabled;

    public ScheduleEvent(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return The state delivered to a headless task: the enabled state (a Boolean).
     */
    public Object getState() {
        // Autoboxed to a Boolean for the headless task.
        return enabled;
    }
}
