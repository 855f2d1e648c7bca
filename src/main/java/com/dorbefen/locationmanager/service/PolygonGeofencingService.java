/*
 * Tests batches of locations against the polygon geofences that TSGeofenceManager holds.
 * handleIntent takes the LocationResult out of the start intent and passes each location to
 * onLocation. onLocation compares a ray-casting test against each polygon's stored entry state. A
 * change either fires a transition through GeofencingProcessor or, when that transition is not
 * notified, is only saved to GeofenceStore. The service stops once the whole batch has been
 * handled.
 */
package com.dorbefen.locationmanager.service;

import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationResult;
import com.dorbefen.locationmanager.core.GeofenceStore;
import com.dorbefen.locationmanager.geofence.GeofencingProcessor;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.geofence.TSGeofenceManager;
import com.dorbefen.locationmanager.location.TSLocationManager;

import java.util.List;

/**
 * Tests each location against the monitored polygon geofence and fires its ENTER and EXIT.
 */
public class PolygonGeofencingService extends AbstractService {

    @Override
    protected void handleIntent(Intent intent, Runnable done) {
        LocationResult result = TSLocationManager.extractResult(intent);
        if (result != null) {
            for (Location location : result.getLocations()) {
                onLocation(location);
            }
        }
        // This also runs when the intent held no result, so the service never stays started
        // without work.
        done.run();
    }

    /**
     * Each monitored polygon whose side of its boundary changed fires ENTER or EXIT; one that
     * does not notify for that transition only records its state.
     */
    public void onLocation(Location location) {
        for (TSGeofence polygon : TSGeofenceManager.getInstance(this).polygons.values()) {
            boolean inside = contains(polygon.vertices, location.getLatitude(), location.getLongitude());
            boolean wasInside = TSGeofence.EntryState.fromInt(polygon.getEntryState()) == TSGeofence.EntryState.INSIDE;
            // Only a change of side counts; a location that stays inside, or stays outside,
            // produces nothing.
            if (inside == wasInside) continue;
            if (inside ? polygon.getNotifyOnEntry() : polygon.getNotifyOnExit()) {
                GeofencingProcessor.fireGeofenceTransition(this, polygon,
                        inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT,
                        location, TSLocationManager.getInstance(this).getLastGoodLocationNow());
            } else {
                // The new state is saved here even though nothing fires, so the next location does
                // not see the same change again; the firing branch sets no state in this method.
                polygon.setState(inside ? TSGeofence.EntryState.INSIDE : TSGeofence.EntryState.OUTSIDE,
                        false, GeofenceStore.getInstance(this));
            }
        }
    }

    /** Ray casting over the [latitude, longitude] vertices. */
    public static boolean contains(List<double[]> vertices, double latitude, double longitude) {
        boolean inside = false;
        // j trails i by one and starts at the last vertex, so every edge is tested, including the
        // closing edge from the last vertex to the first; an empty list skips the loop and returns
        // false.
        for (int i = 0, j = vertices.size() - 1; i < vertices.size(); j = i++) {
            double[] a = vertices.get(i);
            double[] b = vertices.get(j);
            // An edge takes part only if it straddles the point's longitude, which also keeps b[1]
            // minus a[1] from being zero in the division. For example, take the point (1, 1) in
            // the square with latitudes 0 to 2 and longitudes 0 to 2: only the edges at latitude 0
            // and latitude 2 straddle longitude 1, and 1 is below only the crossing at 2, so there
            // is one flip and the point is inside.
            if ((a[1] > longitude) != (b[1] > longitude)
                    && latitude < (b[0] - a[0]) * (longitude - a[1]) / (b[1] - a[1]) + a[0]) {
                inside = !inside;
            }
        }
        return inside;
    }
}
