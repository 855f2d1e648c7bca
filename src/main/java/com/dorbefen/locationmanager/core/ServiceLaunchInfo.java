package com.dorbefen.locationmanager.core;

/**
 * Payload of FgsLaunchGate.EVENT_FGS_LAUNCHED: the service that went foreground.
 */
public class ServiceLaunchInfo {

    /** The service's simple class name. */
    public final String serviceName;

    public ServiceLaunchInfo(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * @return The payload when it is a ServiceLaunchInfo, else null.
     */
    public static ServiceLaunchInfo from(Object payload) {
        // A null payload also gives null, since instanceof is false for null.
        return (payload instanceof ServiceLaunchInfo) ? (ServiceLaunchInfo) payload : null;
    }
}
