package com.dorbefen.locationmanager.core;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Factory for an activity-updates client backed by the Play Services {@link ActivityRecognitionClient}.
 */
public final class ActivityUpdates {

    // When set, returned by obtainClient instead of a Play Services backed client.
    public static ActivityUpdateClient instance;

    /**
     * Minimal activity-updates client surface needed by callers.
     */
    public interface ActivityUpdateClient {
        void requestActivityUpdates(long intervalMillis, android.app.PendingIntent callbackIntent,
                OnSuccessListener<Void> success, OnFailureListener failure);
        void removeActivityUpdates(android.app.PendingIntent callbackIntent);
        void removeActivityTransitionUpdates(android.app.PendingIntent callbackIntent);
        void requestActivityTransitionUpdates(ActivityTransitionRequest request,
                android.app.PendingIntent callbackIntent, OnFailureListener failure);
    }

    /**
     * Returns the configured {@link #instance} when set, otherwise a client wrapping
     * {@link ActivityRecognitionClient}, or {@code null} when no client is available.
     */
    public static ActivityUpdateClient obtainClient(Context context) {
        // A non-null instance short-circuits everything below, so the context is not touched and
        // Play Services is never queried while it is set.
        if (instance != null) {
            return instance;
        }
        // The application context is used so the returned client holds no reference to an Activity
        // or Service that may be destroyed.
        final ActivityRecognitionClient client = ActivityRecognition.getClient(context.getApplicationContext());
        if (client == null) {
            return null;
        }
        // The wrapper forwards each call unchanged; only the two request methods attach the
        // caller's listeners to the returned task.
        return new ActivityUpdateClient() {
            @Override public void requestActivityUpdates(long interval, android.app.PendingIntent pi,
                    OnSuccessListener<Void> success, OnFailureListener failure) {
                client.requestActivityUpdates(interval, pi).addOnSuccessListener(success).addOnFailureListener(failure);
            }
            @Override public void removeActivityUpdates(android.app.PendingIntent pi) { client.removeActivityUpdates(pi); }
            @Override public void removeActivityTransitionUpdates(android.app.PendingIntent pi) { client.removeActivityTransitionUpdates(pi); }
            @Override public void requestActivityTransitionUpdates(ActivityTransitionRequest req, android.app.PendingIntent pi,
                    OnFailureListener failure) {
                // No success listener is attached here, so callers learn only of failure.
                client.requestActivityTransitionUpdates(req, pi).addOnFailureListener(failure);
            }
        };
    }
}
