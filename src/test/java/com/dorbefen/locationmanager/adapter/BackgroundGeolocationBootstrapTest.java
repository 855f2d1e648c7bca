/*
 * Robolectric tests of what BackgroundGeolocation.getInstance does when it builds its singleton.
 * After an app update it cancels registrations an older SDK version left behind, once per
 * installed version code. After a reboot it records the boot count, clears the geofence-rebuild
 * and tracking-rearm flags and restarts TrackingService a single time. A process restart is
 * simulated by dropping in-memory state while the BootDetector preferences survive, so each step
 * reads what the one before stored.
 */
package com.dorbefen.locationmanager.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;

import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.core.BootDetector;
import com.dorbefen.locationmanager.core.LicenseManager;
import com.dorbefen.locationmanager.core.RegistrationMigration;
import com.dorbefen.locationmanager.geofence.TSGeofenceManager;
import com.dorbefen.locationmanager.location.SlcLocationReceiver;
import com.dorbefen.locationmanager.service.TrackingService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackgroundGeolocationBootstrapTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Same preferences file BootDetector writes; the tests read its keys directly to see what the
     * bootstrap stored.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(BootDetector.PREFS_NAME, Context.MODE_PRIVATE);

    /**
     * Runs both before and after each test, so no singleton or stored migration or boot state
     * carries from one test into the next, whatever order they run in.
     */
    @Before
    @After
    public void reset() {
        BackgroundGeolocation.instance = null;
        LicenseManager.instance = null;
        TSConfig.instance = null;
        TSGeofenceManager.instance = null;
        RegistrationMigration.clearMigrationState(app);
        BootDetector.clearState(app);
    }

    /** A registration an earlier SDK version left behind (its SLC stationary receiver). */
    private PendingIntent staleRegistration() {
        Intent intent = new Intent().setClassName(app, SlcLocationReceiver.class.getName())
                .setData(Uri.parse("tslocationmanager://location/slc-stationary"));
        // Creating this PendingIntent leaves a live registration whose cancellation the
        // Robolectric shadow can report.
        return PendingIntent.getBroadcast(app, 1, intent, PendingIntent.FLAG_MUTABLE);
    }

    /** The next process start: statics are gone, preferences stay. */
    private void newProcess() {
        BackgroundGeolocation.instance = null;
        // Clears the in-memory guards so the next getInstance acts like a fresh process: the sweep
        // may run again and the boot count is read again from Settings.
        RegistrationMigration.resetSweepFlag();
        BootDetector.resetCachedBootCount();
    }

    @Test
    public void firstGetInstanceAfterAnUpdateSweepsStaleRegistrationsOnce() {
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Marks the current schema and version code as already swept, then raises the installed
        // version code by one, so the update is the only reason for a sweep.
        prefs.edit().putInt(RegistrationMigration.KEY_SCHEMA_VERSION, RegistrationMigration.SCHEMA_VERSION)
                .putLong(RegistrationMigration.KEY_SWEEP_APP_VERSION, installed.getLongVersionCode()).commit();
        installed.setLongVersionCode(installed.getLongVersionCode() + 1);
        PendingIntent stale = staleRegistration();

        BackgroundGeolocation.getInstance(app);
        assertTrue(shadowOf(stale).isCanceled());
        assertEquals(installed.getLongVersionCode(), prefs.getLong(RegistrationMigration.KEY_SWEEP_APP_VERSION, -1));

        // Made after the sweep; it must survive a second getInstance in this process and one in a
        // simulated new process, because the stored version code already matches the installed
        // one.
        PendingIntent later = staleRegistration();
        BackgroundGeolocation.instance = null;
        BackgroundGeolocation.getInstance(app);
        newProcess();
        BackgroundGeolocation.getInstance(app);
        assertFalse(shadowOf(later).isCanceled());
    }

    @Test
    public void afterARebootTheBootstrapConsumesRebuildAndRearmFlags() throws Exception {
        TSConfig.getInstance(app).updateWithJSONObject(new JSONObject().put(TSConfig.ENABLED, true));
        // Boot count 4 on the first run is stored as the last count, but no reboot is recorded
        // because there is no earlier count to compare with.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 4);
        BackgroundGeolocation.getInstance(app);
        assertEquals(4, prefs.getInt(BootDetector.LAST_BOOT_COUNT_KEY, -1));
        assertEquals("no reboot seen on the first run", -1, prefs.getInt(BootDetector.REBOOT_AT_BOOT_COUNT_KEY, -1));

        // The moving state is what a reboot should rearm; no service has started yet, so the next
        // recorded start can only come from the bootstrap.
        TSConfig.getInstance(app).setIsMoving(true);
        assertNull(shadowOf(app).getNextStartedService());
        // The boot count going from 4 to 5 across a process start is read as a reboot at count 5.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 5);
        newProcess();
        BackgroundGeolocation.getInstance(app);
        assertEquals(5, prefs.getInt(BootDetector.REBOOT_AT_BOOT_COUNT_KEY, -1));
        // The default of true means these pass only if the flags are present and stored as false.
        assertFalse(prefs.getBoolean(BootDetector.GEOFENCES_NEED_REBUILD_KEY, true));
        assertFalse(prefs.getBoolean(BootDetector.TRACKING_NEEDS_REARM_KEY, true));
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        newProcess();
        // Third start with the boot count still 5: no second start of TrackingService.
        BackgroundGeolocation.getInstance(app);
        assertNull("tracking resumes once", shadowOf(app).getNextStartedService());

        assertEquals("runs begin behind the licence check",
                LicenseManager.StatusCode.STATUS_INVALID, LicenseManager.getInstance().getStatus().code);
    }
}
