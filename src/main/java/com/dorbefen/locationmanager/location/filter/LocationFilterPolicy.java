package com.dorbefen.locationmanager.location.filter;

/**
 * How strictly a {@link LocationFilter} judges a fix. Conservative rejects implied anomalies.
 */
public enum LocationFilterPolicy {
    /**
     * valueOf in LocationFilter.configure must match this exact name, case included.
     */
    Conservative
}
