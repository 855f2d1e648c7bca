/*
 * Process-wide singleton that merges permission requests from any thread into one in-flight
 * request run on the main thread. request queues the listener, and only a caller arriving while
 * nothing is pending stores its permission list and posts the work. That work asks the current
 * Activity through PermissionRequest.forActivity. The result arrives in onPermissionResult, or in
 * finishRequest when there is no Activity or the result map is empty. Both paths take and clear
 * the pending state under lock and notify listeners outside it. Listeners that join a pending
 * request receive the result for the first caller's permissions, not their own.
 */
package com.dorbefen.locationmanager.core;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class PermissionManager {

    /**
     * Created lazily by getInstance.
     */
    public static PermissionManager instance;

    public final Context context;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The Activity used to request permissions. Held weakly. */
    public WeakReference<Activity> activityRef;

    /** Guards {@link #requestPending}, {@link #pendingListeners}, {@link #pendingPermissions}, {@link #requestStartMillis}. */
    public final Object lock = new Object();
    /**
     * True from the first request call until one of the two result paths finishes it.
     */
    public boolean requestPending = false;
    /**
     * {@link SystemClock#elapsedRealtime()} when the current request was started.
     */
    public long requestStartMillis = 0;
    /**
     * Copy of the first caller's list, reset to null when the request finishes.
     */
    public List<String> pendingPermissions = null;
    /**
     * Collects every listener added while one request is in flight; each finishing path empties
     * it.
     */
    public final List<PermissionListener> pendingListeners = new ArrayList<>();

    public PermissionManager(Context context) {
        this.context = context;
    }

    public static synchronized PermissionManager getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept, so the singleton does not hold an Activity.
            instance = new PermissionManager(context.getApplicationContext());
        }
        return instance;
    }

    /** Sets the Activity used for permission requests. Pass null to clear. */
    public void setActivity(Activity activity) {
        this.activityRef = (activity != null) ? new WeakReference<>(activity) : null;
    }

    public final Activity getActivity() {
        return (activityRef != null) ? activityRef.get() : null;
    }

    public void request(final List<String> permissions, final PermissionListener listener) {
        synchronized (lock) {
            pendingListeners.add(listener);
            // Later callers only add their listener, and their permission list is not used.
            if (requestPending) {
                return;
            }
            requestPending = true;
            requestStartMillis = SystemClock.elapsedRealtime();
            pendingPermissions = new ArrayList<>(permissions);
        }

        // Posted to the main looper because fragment transactions and permission requests run on
        // the main thread.
        mainHandler.post(() -> {
            Activity activity = getActivity();
            if (activity == null) {
                // With no Activity, the request ends at once and permissions that are not yet
                // granted are reported as denials.
                finishRequest("no-activity");
                return;
            }
            PermissionRequest permissionRequest = PermissionRequest.forActivity(activity);
            permissionRequest.requestPermissions(pendingPermissions, this::onPermissionResult);
        });
    }

    /**
     * Finalizes the in-flight request without an Activity result.
     * Delivers a denial for every permission that is still not granted.
     */
    public final void finishRequest(String reason) {
        List<String> permissions;
        List<PermissionListener> toNotify;
        synchronized (lock) {
            // Returns with nothing to do once the request has been finished, so repeated calls do
            // nothing.
            if (!requestPending) {
                return;
            }
            // Copies are taken under lock so the checks below run on a stable list after the state
            // is reset.
            permissions = (pendingPermissions != null) ? new ArrayList<>(pendingPermissions) : Collections.<String>emptyList();
            toNotify = new ArrayList<>(pendingListeners);
            pendingListeners.clear();
            requestPending = false;
            pendingPermissions = null;
        }

        Activity activity = getActivity();
        PermissionDenials denials = new PermissionDenials();
        boolean allGranted = true;
        for (String permission : permissions) {
            // Example: for a request of [A, B] where A is now granted and B is not, the denials
            // hold only B.
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                continue; // already granted — not a denial
            }
            // The rationale flag can only be true when an Activity is still available.
            boolean showRationale = (activity != null) && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            denials.denials.add(new PermissionDenial(permission, showRationale));
            allGranted = false;
        }

        // An empty permission list also leaves allGranted true and reports success.
        if (allGranted) {
            // Every permission is already granted — report success.
            for (PermissionListener listener : toNotify) {
                listener.onGranted();
            }
        } else {
            for (PermissionListener listener : toNotify) {
                // Each listener is told the request was abandoned before it receives the denials.
                listener.onAbandoned();
                listener.onDenied(denials);
            }
        }
    }

    public final void onPermissionResult(Map<String, Boolean> permissions) {
        // The system delivers empty results when it cancels or interrupts the dialog: the
        // request ends without an answer, as in finishRequest.
        if (permissions.isEmpty()) {
            finishRequest("cancelled");
            return;
        }
        PermissionDenials denials = new PermissionDenials();
        List<PermissionListener> toNotify;
        synchronized (lock) {
            // Returns when finishRequest or an earlier result has already ended the request.
            if (!requestPending) {
                return; // no request in flight
            }
            requestPending = false;
            toNotify = new ArrayList<>(pendingListeners);
            pendingListeners.clear();
            pendingPermissions = null;
        }

        boolean allGranted = true;
        // Uses the map from the callback, not pendingPermissions, to decide grants and denials.
        for (Map.Entry<String, Boolean> perm : permissions.entrySet()) {
            // A null value counts as denied.
            if (!Boolean.TRUE.equals(perm.getValue())) {
                Activity activity = getActivity();
                boolean showRationale = (activity != null)
                        && ActivityCompat.shouldShowRequestPermissionRationale(activity, perm.getKey());
                denials.denials.add(new PermissionDenial(perm.getKey(), showRationale));
                allGranted = false;
            }
        }

        // Unlike finishRequest, this path does not call onAbandoned before onDenied.
        if (allGranted) {
            for (PermissionListener listener : toNotify) {
                listener.onGranted();
            }
        } else {
            for (PermissionListener listener : toNotify) {
                listener.onDenied(denials);
            }
        }
    }
}
