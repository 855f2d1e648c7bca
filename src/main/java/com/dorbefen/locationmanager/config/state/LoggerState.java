package com.dorbefen.locationmanager.config.state;

/**
 * Snapshot of the logging options, built by {@code TSConfig.logger()}.
 */
public class LoggerState {

    /** Debug mode: extra logging and debug sounds. */
    public final boolean debug;

    /**
     * Built on each logger() call from the DEBUG value at that moment.
     */
    public LoggerState(boolean debug) {
        this.debug = debug;
    }
}
