package com.dorbefen.locationmanager.service;

/**
 * Hands the locations of a request id to {@code LocationRequestProcessor}.
 */
public class LocationRequestService extends AbstractService {
    // TODO(GAPS E)
}
