package com.dorbefen.locationmanager.kotlin

import android.content.Context

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation
import com.dorbefen.locationmanager.data.LocationQuery

import kotlinx.coroutines.suspendCancellableCoroutine

import org.json.JSONObject

/**
 * This `class` provides access to the Background Geolocation Android _"SQLite Datastore"_ via `query`, `insert`, `destroy`, `sync`.
 */
class DataStore(private val context: Context) {
    companion object {
        const val ORDER_ASC = 1
        const val ORDER_DESC = -1
    }

    /// Shared BackgroundGeolocation instance for this context
    private val adapter: BackgroundGeolocation
        get() = BackgroundGeolocation.getInstance(context)

    /**
     * Access all persisted locations in the SQLite datastore.
     */
    suspend fun all(limit: Int = 0, offset: Int = 0, page: Int = 0, order: Int = LocationQuery.ORDER_NONE): List<Map<String, Any>>  {
        // Zero or negative limit, offset, page and order leave the query at its defaults, so a
        // bare call returns every record.
        return suspendCancellableCoroutine { cont ->
            val query = LocationQuery.create()
            if (limit > 0) {
                query.setLimit(limit)
            }
            // Offset takes precedence over page; when both are positive the page is ignored.
            if (offset > 0) {
                query.setOffset(offset)
            } else if (page > 0) {
                query.setPage(page)
            }
            // Any nonzero order is passed through as is; ORDER_ASC and ORDER_DESC are the expected
            // values.
            if (order != LocationQuery.ORDER_NONE) {
                query.setOrder(order)
            }
            adapter.getLocations(query, AllLocationsCallback(cont))
        }
    }

    /**
     * Destroy all persisted locations in the SQLite database.
     */
    fun destroyAll() {
        // Returns at once without waiting; use destroyAllAsync to suspend until deletion
        // completes.
        adapter.destroyLocations()
    }

    /**
     * Destroy all persisted locations in the SQLite database, suspending until done.
     */
    suspend fun destroyAllAsync() {
        suspendCancellableCoroutine { cont ->
            adapter.destroyLocations(DestroyAllAsyncCallback(cont))
        }
    }

    /**
     * Destroy a single persisted location with the given `uuid` in the SQLite database.
     */
    fun destroy(uuid: String) {
        adapter.destroyLocation(uuid)
    }

    /**
     * Manually insert a location into the SQLite datastore.
     */
    suspend fun insert(params: Map<String, Any>): String {
        // The map is converted to a JSONObject; the returned string comes from InsertCallback.
        return suspendCancellableCoroutine { cont ->
            adapter.insertLocation((JSONObject(params)), InsertCallback(cont))
        }
    }

    /**
     * Return the total persisted records in the SQLite database.
     */
    val count: Int
        get() {
            return adapter.count
        }

    /**
     * Uploads **all** persisted locations in the SQLite database to your configured `#url`.
     */
    suspend fun sync(): List<Map<String, Any>> {
        return suspendCancellableCoroutine { cont ->
            adapter.sync(SyncCallback(cont))
        }
    }
}
