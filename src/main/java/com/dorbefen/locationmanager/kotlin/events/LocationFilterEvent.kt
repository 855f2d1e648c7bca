/*
 * Wraps a library location-filter event, exposing its location, reason, accuracy figures and
 * geofence filter as read-only properties and delegating map and JSON conversion to it.
 */
package com.dorbefen.locationmanager.kotlin.events

import org.json.JSONObject

class LocationFilterEvent(private val event: com.dorbefen.locationmanager.event.LocationFilterEvent) {
    /**
     * Each read builds a new LocationEvent wrapper around the wrapped event's locationEvent.
     */
    val location: LocationEvent
        get() = LocationEvent(event.locationEvent)

    val reason: String
        get() = event.reason

    val accuracy: Double
        get() = event.accuracy

    val trackingAccuracyThreshold: Double
        get() = event.trackingAccuracyThreshold

    val geofence: com.dorbefen.locationmanager.event.LocationFilterEvent.GeofenceFilter?
        get() = event.geofence

    fun toMap(): Map<String, Any> = event.toMap()

    fun toJson(): JSONObject = event.toJson()
}
