package com.dorbefen.locationmanager.service;

/**
 * Handles the geofence events {@link FgsLaunchGate} routes here: the stationary geofence, else
 * {@code GeofencingProcessor}.
 */
public class GeofencingService extends AbstractService {
    // TODO(GAPS E)
}
