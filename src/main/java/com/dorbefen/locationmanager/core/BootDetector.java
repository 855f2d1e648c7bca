/*
 * Detects device reboots by comparing Settings.Global.BOOT_COUNT with the last count stored in
 * private SharedPreferences. When the count rises, it sets two one-shot flags, for geofence
 * rebuild and tracking re-arm. detectReboot caches the system count in a volatile static and keeps
 * the stored count current. consumeFlag reads and clears a flag so each one is acted on once.
 * clearState and resetCachedBootCount drop the stored state or the cache, so the next detectReboot
 * starts fresh.
 */
package com.dorbefen.locationmanager.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.dorbefen.locationmanager.logger.TSLog;

public final class BootDetector {
    public static final String PREFS_NAME = "tslocationmanager";
    public static final String LAST_BOOT_COUNT_KEY = "last_boot_count";
    public static final String REBOOT_AT_BOOT_COUNT_KEY = "reboot_at_boot_count";
    public static final String GEOFENCES_NEED_REBUILD_KEY = "geofences_need_rebuild";
    public static final String TRACKING_NEEDS_REARM_KEY = "tracking_needs_rearm";

    /**
     * -1 marks the count as unread; detectReboot fills it once and reuses it until clearState or
     * resetCachedBootCount sets it back to -1.
     */
    public static volatile int cachedBootCount = -1;

    public static boolean consumeGeofencesRebuildFlag(Context context) {
        return consumeFlag(context, GEOFENCES_NEED_REBUILD_KEY);
    }

    public static boolean consumeTrackingRearmFlag(Context context) {
        return consumeFlag(context, TRACKING_NEEDS_REARM_KEY);
    }

    public static boolean detectReboot(Context context) {
        try {
            Context appContext = context.getApplicationContext();

            // Reads the volatile field once into a local so the checks below all see the same
            // value.
            int bootCount = cachedBootCount;
            if (bootCount < 0) {
                cachedBootCount = bootCount = Settings.Global.getInt(
                        appContext.getContentResolver(),
                        Settings.Global.BOOT_COUNT);
            }

            SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            int lastBootCount = prefs.getInt(LAST_BOOT_COUNT_KEY, -1);

            // A stored -1 means this is the first run, so no reboot is reported. Example: stored 7
            // and system 8 counts as a reboot.
            if (lastBootCount >= 0 && bootCount > lastBootCount) {
                TSLog.logger.info(TSLog.notice(
                        "Device reboot detected (BOOT_COUNT " + lastBootCount + " -> " + bootCount
                        + "); geofence registrations must be rebuilt"));
                // All four values go in one apply, so the new count and both flags are written
                // together.
                prefs.edit()
                        .putInt(LAST_BOOT_COUNT_KEY, bootCount)
                        .putInt(REBOOT_AT_BOOT_COUNT_KEY, bootCount)
                        .putBoolean(GEOFENCES_NEED_REBUILD_KEY, true)
                        .putBoolean(TRACKING_NEEDS_REARM_KEY, true)
                        .apply();
                return true;
            }

            // Covers the first run and any count that did not rise; skipping the write when the
            // counts match avoids a needless commit.
            if (lastBootCount != bootCount) {
                prefs.edit().putInt(LAST_BOOT_COUNT_KEY, bootCount).apply();
            }
            // Later calls in the same boot keep returning true: a reboot seen at count 8 gives
            // true again while the count is 8. On a first run this gives false, because the key
            // defaults to -1.
            return prefs.getInt(REBOOT_AT_BOOT_COUNT_KEY, -1) == bootCount;
        } catch (Throwable t) {
            TSLog.logger.debug(TSLog.info(
                    "BootDetector: BOOT_COUNT unavailable — " + t.getMessage()));
            return false;
        }
    }

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Clear all BootDetector state and the cached BOOT_COUNT.
     */
    public static void clearState(Context context) {
        cachedBootCount = -1;
        context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .remove(LAST_BOOT_COUNT_KEY)
                .remove(REBOOT_AT_BOOT_COUNT_KEY)
                .remove(GEOFENCES_NEED_REBUILD_KEY)
                .remove(TRACKING_NEEDS_REARM_KEY)
                .apply();
    }

    /**
     * Read-and-clear: a missing key counts as false, and a set flag returns true once and is then
     * reset to false.
     */
    public static boolean consumeFlag(Context context, String key) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (!prefs.getBoolean(key, false)) {
            return false;
        }
        prefs.edit().putBoolean(key, false).apply();
        return true;
    }

    /**
     * Invalidate the cached BootCount value, forcing the next {@link #detectReboot}
     * to re-read {@link Settings.Global#BOOT_COUNT}.
     */
    public static void resetCachedBootCount() {
        cachedBootCount = -1;
    }
}
