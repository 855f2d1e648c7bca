package com.dorbefen.locationmanager.core;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registration sweep that cancels PendingIntent registrations left over from a previous
 * SDK version.
 *
 * <p>The sweep runs again whenever the stored schema version or the stored app version code
 * differs from the current one.
 *
 * <h3>Sweep coverage</h3>
 * <ul>
 *   <li>The three start receivers (ServiceLaunchReceiver, FgsLaunchReceiver, FgsLaunchRx)</li>
 *   <li>The four services (ActivityRecognitionService, TrackingService,
 *       GeofencingService, PolygonGeofencingService), as service and as foreground service</li>
 *   <li>The geofencing request codes rc0, rc1000, rc1002 and rc1003, plus the stationary marker</li>
 *   <li>The SLC stationary broadcast receiver</li>
 * </ul>
 */
public final class RegistrationMigration {

    public static final String PREFS_NAME      = "tslocationmanager";
    public static final String KEY_SCHEMA_VERSION = "registration_schema_version";
    public static final String KEY_SWEEP_APP_VERSION = "registration_sweep_app_version";
    public static final int SCHEMA_VERSION     = 1;
    public static final String PACKAGE_PREFIX = "com.dorbefen.locationmanager.";

    public static final int TYPE_SERVICE            = 0;
    public static final int TYPE_FOREGROUND_SERVICE = 1;
    public static final int TYPE_BROADCAST          = 2;

    public static final AtomicBoolean sweepDone = new AtomicBoolean(false);

    @FunctionalInterface
    public interface LocationUpdatesRemover {
        void removeLocationUpdates(PendingIntent pi);
    }

    public static LocationUpdatesRemover locationRemover = null;

    public static void resetSweepFlag() {
        sweepDone.set(false);
    }

    /**
     * Entry point. Safe to call on every plugin launch — the completion flags make it idempotent.
     */
    public static void runMigration(Context context) {
        final Context ctx = context.getApplicationContext();
        final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (sweepDone.get()) {
            return;
        }

        final int storedSchema = prefs.getInt(KEY_SCHEMA_VERSION, -1);
        final long currentAppVersion = getAppVersion(ctx);
        final long storedAppVersion = prefs.getLong(KEY_SWEEP_APP_VERSION, -1L);
        // Both conditions must hold to skip: a bumped SCHEMA_VERSION or any change in the app
        // version code, including the -1 defaults of a first run, forces a sweep.
        if (storedSchema >= SCHEMA_VERSION && storedAppVersion == currentAppVersion) {
            sweepDone.set(true);
            return;
        }

        // Sweep on schema or app-version change; the state is written even when
        // nothing was found.
        final int removed = sweepStaleRegistrations(ctx);

        // The state is written even when the sweep cancelled nothing or some entries failed, so a
        // failed entry is not retried until the schema or app version changes again.
        prefs.edit()
            .putInt(KEY_SCHEMA_VERSION, SCHEMA_VERSION)
            .putLong(KEY_SWEEP_APP_VERSION, currentAppVersion)
            .apply();
        // Set after the sweep so later calls in this process return at the first check without
        // reading preferences.
        sweepDone.set(true);

        if (removed > 0) {
            TSLog.logger.info(TSLog.info(
                "Registration migration (schema " + SCHEMA_VERSION + "): " +
                "cancelled " + removed + " stale registration(s) from a previous SDK version"));
        } else {
            TSLog.logger.debug("Registration migration (schema " + SCHEMA_VERSION + "): clean");
        }
    }

    // ─── Sweep ──────────────────────────────────────────────────────────

    /**
     * Describes a registration identity — the inputs needed to call
     * {@link PendingIntent#getService}/{@link PendingIntent#getForegroundService}/
     * {@link PendingIntent#getBroadcast} to look up a previously registered PendingIntent.
     */
    public static final class RegistrationEntry {
        public final int type;
        public final String className;
        public final String action;
        public final String data;
        public final int requestCode;
        public final boolean usesActivityUpdates; // also call removeActivityUpdates
        public final boolean usesLocationUpdates; // also call removeLocationUpdates (fused)
        public final String label; // for logs

        public RegistrationEntry(int type, String className, String action, String data,
                          int requestCode, boolean usesActivityUpdates, boolean usesLocationUpdates,
                          String label) {
            this.type = type;
            this.className = className;
            this.action = action;
            this.data = data;
            this.requestCode = requestCode;
            this.usesActivityUpdates = usesActivityUpdates;
            this.usesLocationUpdates = usesLocationUpdates;
            this.label = label;
        }
    }

    /**
     * Builds the list of registration identities to sweep.
     */
    public static List<RegistrationEntry> buildRegistrationList() {
        final List<RegistrationEntry> list = new ArrayList<>();

        // ── Services, each swept as Service and as foreground service.
        //
        // Per-class metadata:
        //   rec[0] = className
        //   rec[1] = non-empty if the class uses activity updates
        //   rec[2] = non-empty if the class uses location updates (fused)
        final String[][] services = {
            // ActivityRecognitionService
            { "com.dorbefen.locationmanager.service.ActivityRecognitionService", "activity", "" },
            // TrackingService
            { "com.dorbefen.locationmanager.service.TrackingService", "", "location" },
            // GeofencingService
            { "com.dorbefen.locationmanager.service.GeofencingService", "", "location" },
            // PolygonGeofencingService
            { "com.dorbefen.locationmanager.service.PolygonGeofencingService", "", "location" },
        };
        for (String[] rec : services) {
            final String cls = rec[0];
            final boolean activity = !rec[1].isEmpty();
            final boolean location = !rec[2].isEmpty();
            // The label keeps the simple class name, for example "TrackingService" from the full
            // name, and is used only in log lines.
            final String baseLabel = cls.substring(cls.lastIndexOf('.') + 1);
            // Each service is probed twice because a PendingIntent made by getService does not
            // match one made by getForegroundService for the same intent.
            list.add(new RegistrationEntry(TYPE_SERVICE, cls, null, null, 0,
                activity, location, "v3-4.0.12 " + baseLabel + " (service)"));
            list.add(new RegistrationEntry(TYPE_FOREGROUND_SERVICE, cls, null, null, 0,
                activity, location, "v3-4.0.12 " + baseLabel + " (fgs)"));
        }
        // Stationary marker on GeofencingService — requestCode 0, action STATIONARY_GEOFENCE.
        list.add(new RegistrationEntry(TYPE_SERVICE, "com.dorbefen.locationmanager.service.GeofencingService",
            "STATIONARY_GEOFENCE", null, 0, false, false, "v3-4.0.12 stationary (service)"));
        list.add(new RegistrationEntry(TYPE_FOREGROUND_SERVICE, "com.dorbefen.locationmanager.service.GeofencingService",
            "STATIONARY_GEOFENCE", null, 0, false, false, "v3-4.0.12 stationary (fgs)"));

        // ── Start receivers ──────────────────
        final String[] fgsReceivers = {
            "com.dorbefen.locationmanager.service.ServiceLaunchReceiver",
            "com.dorbefen.locationmanager.service.FgsLaunchReceiver",
            "com.dorbefen.locationmanager.service.FgsLaunchRx",
        };
        // Every receiver is probed with the same set of data URIs, actions and request codes,
        // giving eight entries per receiver and 24 in total.
        for (String cls : fgsReceivers) {
            final String label = cls.substring(cls.lastIndexOf('.') + 1);
            list.add(new RegistrationEntry(TYPE_BROADCAST, cls, null,
                "tslocationmanager://service/tracking",
                0, false, true, label + " tracking"));
            list.add(new RegistrationEntry(TYPE_BROADCAST, cls, null,
                "tslocationmanager://service/activityrecognition",
                0, true, false, label + " activityrecognition"));
            list.add(new RegistrationEntry(TYPE_BROADCAST, cls, null,
                "tslocationmanager://service/polygongeofencing",
                0, false, true, label + " polygongeofencing"));

            // Geofencing identities by action and request code.
            final String geofencingData = "tslocationmanager://service/geofencing";
            // Data, action and request code all take part in PendingIntent matching, so each
            // combination that may have been registered needs its own entry.
            list.add(new RegistrationEntry(TYPE_BROADCAST, cls, null, geofencingData, 0, false, true,
                label + " geofencing (rc0)"));
            list.add(new RegistrationEntry(TYPE_BROADCAST, cls, "STATIONARY_GEOFENCE", geofencingData, 0, false, false,
                label + " stationary (rc0)"));
            list.add(new RegistrationEntry(TYPE_BROADCAST, cls, "geofencing", geofencingData, 1002, false, false,
                label + " geofencing (rc1002)"));
            list.add(new RegistrationEntry(TYPE_BROADCAST, cls, "STATIONARY_GEOFENCE", geofencingData, 1000, false, false,
                label + " stationary (rc1000)"));
            list.add(new RegistrationEntry(TYPE_BROADCAST, cls, "location", geofencingData, 1003, false, true,
                label + " HA-sampling (rc1003)"));
        }

        // ── 4.1.x SLC stationary broadcast receiver ────────────────────────
        // requestCode 1, no action set.
        final String slcData = "tslocationmanager://location/slc-stationary";
        list.add(new RegistrationEntry(TYPE_BROADCAST, "com.dorbefen.locationmanager.location.SlcLocationReceiver",
            null, slcData, 1, false, false,
            "4.1.x slc-stationary"));

        return list;
    }

    public static int sweepStaleRegistrations(Context ctx) {
        final List<RegistrationEntry> entries = buildRegistrationList();
        // Created lazily on the first entry that uses activity updates and reused for the rest of
        // the sweep.
        ActivityUpdates.ActivityUpdateClient activityClient = null;

        int cancelled = 0;
        for (RegistrationEntry entry : entries) {
            try {
                PendingIntent pi = createPendingIntent(ctx, entry);
                // A null result means no live registration matches this identity, or the probe
                // failed; either way nothing is counted.
                if (pi == null) {
                    continue;
                }

                TSLog.logger.info(TSLog.warn("🧹 Cancelling stale registration: " + entry.label));

                // Clear activity updates if this class used them. ActivityUpdates.obtainClient
                // may return null.
                if (entry.usesActivityUpdates) {
                    if (activityClient == null) {
                        activityClient = ActivityUpdates.obtainClient(ctx);
                    }
                    if (activityClient != null) {
                        activityClient.removeActivityUpdates(pi);
                        activityClient.removeActivityTransitionUpdates(pi);
                    }
                }

                // Clear fused location updates if this class used them.
                if (entry.usesLocationUpdates) {
                    removeFusedUpdates(ctx, pi);
                }

                pi.cancel();
                cancelled++;
            } catch (Exception e) {
                TSLog.logger.warn(TSLog.warn("Registration migration: sweep failed for " +
                    entry.label + ": " + e.getMessage()));
            }
        }
        return cancelled;
    }

    /**
     * Drops the in-memory sweep-done flag and clears the persisted state so the next
     * {@link #runMigration(Context)} sweeps again.
     */
    public static void clearMigrationState(Context context) {
        // The flag is cleared as well as the stored keys; otherwise runMigration would return
        // early in this process.
        sweepDone.set(false);
        context.getApplicationContext()
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_SCHEMA_VERSION)
            .remove(KEY_SWEEP_APP_VERSION)
            .apply();
    }

    // Uses locationRemover when set, otherwise the fused location provider.
    public static void removeFusedUpdates(Context ctx, PendingIntent pi) {
        // When set, locationRemover replaces the fused provider entirely and its exceptions are
        // not caught here.
        if (locationRemover != null) {
            locationRemover.removeLocationUpdates(pi);
            return;
        }
        try {
            FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(ctx);
            client.removeLocationUpdates(pi);
        } catch (Exception e) {
            TSLog.logger.warn(TSLog.warn("Registration migration: removeLocationUpdates failed: " + e.getMessage()));
        }
    }

    public static PendingIntent createPendingIntent(Context ctx, RegistrationEntry entry) {
        Intent intent = new Intent();
        intent.setClassName(ctx, entry.className);
        if (entry.data != null) {
            intent.setData(Uri.parse(entry.data));
        }
        if (entry.action != null) {
            intent.setAction(entry.action);
        }
        // FLAG_NO_CREATE makes each call a lookup only: an existing matching PendingIntent is
        // returned, and none is created when none exists.
        final int flags = Util.getPendingIntentFlags(PendingIntent.FLAG_NO_CREATE);
        try {
            switch (entry.type) {
                case TYPE_SERVICE:
                    return PendingIntent.getService(ctx, entry.requestCode, intent, flags);
                case TYPE_FOREGROUND_SERVICE:
                    // With NO_CREATE this returns null when nothing matches.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        return PendingIntent.getForegroundService(ctx, entry.requestCode, intent, flags);
                    }
                    return null;
                case TYPE_BROADCAST:
                // Any unknown type falls through to a broadcast lookup.
                default:
                    return PendingIntent.getBroadcast(ctx, entry.requestCode, intent, flags);
            }
        } catch (Exception e) {
            TSLog.logger.warn(TSLog.warn("Registration migration: probe failed for " +
                entry.label + ": " + e.getMessage()));
            return null;
        }
    }

    public static long getAppVersion(Context ctx) {
        try {
            PackageInfo packageInfo = ctx.getPackageManager()
                .getPackageInfo(ctx.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // getLongVersionCode is available from API 28; older devices read the int
                // versionCode.
                return packageInfo.getLongVersionCode();
            }
            return packageInfo.versionCode;
        } catch (Exception e) {
            // -1 on failure matches the stored default, so a missing version on both sides does
            // not force a sweep by itself.
            return -1L;
        }
    }
}
