/*
 * Kotlin view of the Java LocationEvent: toMap yields an empty map on a JSON failure, while toJson
 * throws it.
 */
package com.dorbefen.locationmanager.kotlin.events

import android.location.Location

import org.json.JSONObject

class LocationEvent(private val event: com.dorbefen.locationmanager.event.LocationEvent) {
    val location: Location
        get() = event.location

    fun toMap(): Map<String, Any> = event.toMap()

    fun toJson(): JSONObject = event.toJSONObject()
}
