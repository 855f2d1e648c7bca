package com.dorbefen.locationmanager.config.state;

/**
 * Snapshot of the application options, built by {@code TSConfig.app()}.
 */
public class AppState {

    /** Milliseconds to wait before starting the services of a cold launch. */
    public final long serviceLaunchDelay;

    /**
     * The delay is stored as given; nothing here clamps negative values.
     */
    public AppState(long serviceLaunchDelay) {
        this.serviceLaunchDelay = serviceLaunchDelay;
    }
}
