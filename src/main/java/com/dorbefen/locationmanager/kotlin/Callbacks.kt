package com.dorbefen.locationmanager.kotlin

import com.dorbefen.locationmanager.adapter.callback.TSEmptyResultCallback
import com.dorbefen.locationmanager.adapter.callback.TSGetLocationsCallback
import com.dorbefen.locationmanager.adapter.callback.TSInsertLocationCallback
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback
import com.dorbefen.locationmanager.core.ContinuationHelper
import com.dorbefen.locationmanager.data.LocationModel

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Resumes [DataStore.all] with the records as maps.
 */
class AllLocationsCallback(private val cont: CancellableContinuation<List<Map<String, Any>>>) : TSGetLocationsCallback {
    override fun onSuccess(records: List<LocationModel>?) {
        resumeWithRecords(cont, records)
    }

    override fun onFailure(error: Int?) {
        // A failure always reaches the caller as an exception carrying the error code, never as an
        // empty list.
        resumeWithError(cont, "getLocations failed: $error")
    }
}

/**
 * Resumes [DataStore.sync] with the uploaded records as maps.
 */
class SyncCallback(private val cont: CancellableContinuation<List<Map<String, Any>>>) : TSSyncCallback {
    override fun onSuccess(records: List<LocationModel>?) {
        resumeWithRecords(cont, records)
    }

    override fun onFailure(error: String?) {
        resumeWithError(cont, "sync failed: $error")
    }
}

/**
 * Resumes [DataStore.insert] with the new record's uuid.
 */
class InsertCallback(private val cont: CancellableContinuation<String>) : TSInsertLocationCallback {
    override fun onSuccess(uuid: String?) {
        if (uuid == null) {
            resumeWithError(cont, "insertLocation failed: no uuid")
            return
        }
        // The isActive check means a callback that arrives after cancellation or after an earlier
        // resume does nothing.
        if (cont.isActive) cont.resume(uuid)
    }

    override fun onFailure(error: String?) {
        resumeWithError(cont, "insertLocation failed: $error")
    }
}

/**
 * Resumes [DataStore.destroyAllAsync] once the records are deleted.
 */
class DestroyAllAsyncCallback(private val cont: CancellableContinuation<Unit>) : TSEmptyResultCallback {
    override fun onSuccess() {
        if (cont.isActive) cont.resume(Unit)
    }

    override fun onFailure(error: String?) {
        resumeWithError(cont, "destroyLocations failed: $error")
    }
}

/**
 * Each record's JSON becomes a map; a record whose JSON cannot be read fails the whole call.
 */
private fun resumeWithRecords(cont: CancellableContinuation<List<Map<String, Any>>>, records: List<LocationModel>?) {
    // All maps are built before resuming, so a JSON failure resumes the continuation once, with an
    // error.
    val maps = try {
        (records ?: emptyList()).map { toMap(it.toJSONObject()) }
    } catch (e: JSONException) {
        resumeWithError(cont, "Failed to read a stored location: ${e.message}")
        return
    }
    if (cont.isActive) cont.resume(maps)
}

private fun resumeWithError(cont: CancellableContinuation<*>, message: String) {
    if (cont.isActive) ContinuationHelper.resumeWithException(RuntimeException(message), cont)
}

/**
 * JSONObject becomes a Map and JSONArray a List, recursively. Keys holding JSON null are left
 * out of a map; in a list JSON null stays as [JSONObject.NULL] so the positions are kept.
 */
private fun toMap(json: JSONObject): Map<String, Any> {
    val map = LinkedHashMap<String, Any>()
    val keys = json.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        // opt returns null for a missing key instead of throwing.
        val value = json.opt(key)
        if (value == null || value == JSONObject.NULL) continue
        map[key] = toValue(value)
    }
    return map
}

private fun toList(array: JSONArray): List<Any> {
    val list = ArrayList<Any>(array.length())
    for (i in 0 until array.length()) {
        // For example, [1, null, 2] becomes [1, JSONObject.NULL, 2], so 2 stays at index 2.
        list.add(toValue(array.opt(i) ?: JSONObject.NULL))
    }
    return list
}

/**
 * Strings, numbers and booleans pass through unchanged.
 */
private fun toValue(value: Any): Any = when (value) {
    is JSONObject -> toMap(value)
    is JSONArray -> toList(value)
    else -> value
}
