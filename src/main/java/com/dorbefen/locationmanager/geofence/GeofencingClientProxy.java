package com.dorbefen.locationmanager.geofence;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.List;

/**
 * Indirection over {@link GeofencingClient}.
 *
 * <p>{@link #get(Context)} returns a wrapper around the platform
 * {@link GeofencingClient} from {@link LocationServices}, unless a fake
 * {@link Api} has been set in {@link #sApiForTest}.
 */
public final class GeofencingClientProxy {

    /** Subset of {@link GeofencingClient} we actually use. */
    public interface Api {
        void addGeofences(GeofencingRequest request,
                          PendingIntent pendingIntent,
                          OnSuccessListener<Void> onSuccess,
                          OnFailureListener        onFailure);
        void removeGeofences(List<String> requestIds,
                             OnSuccessListener<Void> onSuccess,
                             OnFailureListener        onFailure);
        void removeGeofences(PendingIntent pendingIntent);
    }

    /**
     * Static test hook, read on every get(). Setting it to null restores the platform client.
     */
    public static Api sApiForTest;

    private GeofencingClientProxy() {}

    /**
     * Returns the active {@link Api} — the test hook if set, otherwise a
     * wrapper around the platform {@link GeofencingClient}.
     */
    public static Api get(Context context) {
        // Read once into a local so the null check and the return see the same value.
        Api apiForTest = sApiForTest;
        if (apiForTest != null) return apiForTest;

        // The application context keeps the client from holding a short-lived context.
        final GeofencingClient client =
            LocationServices.getGeofencingClient(context.getApplicationContext());
        // A new wrapper is built on every call. Callers should not compare instances.
        return new Api() {
            @Override public void addGeofences(GeofencingRequest req, PendingIntent pi, OnSuccessListener<Void> ok, OnFailureListener fail) {
                Task<Void> t = client.addGeofences(req, pi);
                // Both listeners are optional. A null one is simply not attached.
                if (ok   != null) t.addOnSuccessListener(ok);
                if (fail != null) t.addOnFailureListener(fail);
            }
            @Override public void removeGeofences(List<String> ids, OnSuccessListener<Void> ok, OnFailureListener fail) {
                Task<Void> t = client.removeGeofences(ids);
                if (ok   != null) t.addOnSuccessListener(ok);
                if (fail != null) t.addOnFailureListener(fail);
            }
            // This overload attaches no listeners, so its Task result is not observed.
            @Override public void removeGeofences(PendingIntent pi) {
                client.removeGeofences(pi);
            }
        };
    }
}
