/*
 * Checks that options given to TSConfig as JSON are persisted and read back by a newly constructed
 * TSConfig, together with the moving flag. A value that fails to parse leaves that option at its
 * prior value, an unknown key is ignored, and keys the JSON never named keep theirs.
 */
package com.dorbefen.locationmanager.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Priority;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TSConfigTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void resetSingleton() {
        // Drops the cached singleton so the next test's getInstance builds a new object.
        TSConfig.instance = null;
    }

    @Test
    public void optionsSetFromJsonPersistAcrossANewInstance() throws Exception {
        TSConfig config = TSConfig.getInstance(context);
        config.updateWithJSONObject(new JSONObject()
                .put("distanceFilter", 50)
                .put("stopTimeout", 7)
                .put("desiredAccuracy", 100)
                .put("debug", true)
                .put("triggerActivities", "in_vehicle")
                .put("stationaryRadius", "not a number")
                .put("unknownOption", 1));
        config.setIsMoving(true);

        // A new instance, not getInstance, so each asserted value has to come from storage rather
        // than the object that was updated.
        TSConfig reloaded = new TSConfig(context);
        assertEquals(50f, reloaded.geo().distanceFilter, 0f);
        assertEquals(7L, reloaded.geo().stopTimeout);
        // The non-numeric stationaryRadius was rejected, so 25 is the value it had before.
        assertEquals(25f, reloaded.geo().stationaryRadius, 0f);
        // desiredAccuracy 100 comes back as the low-power priority.
        assertEquals(Priority.PRIORITY_LOW_POWER, reloaded.geo().androidDesiredAccuracy());
        assertTrue(reloaded.logger().debug);
        assertTrue(reloaded.getIsMoving());
        // The string "in_vehicle" enables only IN_VEHICLE as a trigger; WALKING is no longer one.
        assertTrue(reloaded.activity().hasTriggerActivity(DetectedActivity.IN_VEHICLE));
        assertFalse(reloaded.activity().hasTriggerActivity(DetectedActivity.WALKING));
        // Keys the configuration did not name keep their values.
        assertTrue(reloaded.geo().geofenceInitialTriggerEntry);
        assertTrue(reloaded.isLocationTrackingMode());
    }
}
