package com.dorbefen.locationmanager.service;

/**
 * Tests each location against the monitored polygon geofence and fires its ENTER and EXIT.
 */
public class PolygonGeofencingService extends AbstractService {
    // TODO(GAPS E)
}
