package com.dorbefen.locationmanager.event;

/**
 * A location request refused for lack of permission, with the action of the request.
 */
public class SecurityExceptionEvent {

    public final SecurityException exception;
    public final int action;

    /**
     * action identifies which request was refused; its values are defined by whoever raised the
     * request.
     */
    public SecurityExceptionEvent(SecurityException exception, int action) {
        this.exception = exception;
        this.action = action;
    }

    public SecurityException getException() {
        return exception;
    }

    public int getAction() {
        return action;
    }
}
