/*
 * Drives the odometer through TSLocation, whose odometer field holds the running total after each
 * fix. record lays fixes along one meridian at a given number of metres north, 30 s apart, each
 * with 5 m accuracy. The moving flag in TSConfig decides whether a step is counted. Setup clears
 * the odometer's preferences and its singleton and starts out moving; teardown stops moving and
 * drops both singletons.
 */
package com.dorbefen.locationmanager.location;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.location.Location;

import com.dorbefen.locationmanager.config.TSConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OdometerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Advanced by 30 s for every fix record creates, so timestamps always increase.
     */
    private long time = 1_000_000L;

    @Before
    public void moving() {
        context.getSharedPreferences(Odometer.prefsName, Context.MODE_PRIVATE).edit().clear().commit();
        Odometer.resetInstance();
        TSConfig.getInstance(context).setIsMoving(true);
    }

    @After
    public void resetSingletons() {
        TSConfig.getInstance(context).setIsMoving(false);
        TSConfig.instance = null;
        Odometer.resetInstance();
    }

    /** Records a fix {@code north} metres north of a fixed point, 30 s after the last one. */
    private double record(double north) {
        Location l = new Location("fused");
        // The divisor turns the requested metres north into degrees of latitude; every assertion
        // allows 0.5 m of error.
        l.setLatitude(-12.0 + north / 110_622.0);
        l.setLongitude(-77.0);
        l.setTime(time += 30_000L);
        l.setAccuracy(5f);
        return new TSLocation(context, 1, l).odometer;
    }

    @Test
    public void odometerGrowsByTrackFollowsPaceSurvivesNewProcessAndResets() {
        assertEquals(0, record(0), 0.5);
        assertEquals(100, record(100), 0.5);
        assertEquals(250, record(250), 0.5);
        // A 4 m step is less than the fixes' accuracy, so it adds nothing.
        assertEquals("jitter within the accuracy noise", 250, record(254), 0.5);
        TSConfig.getInstance(context).setIsMoving(false);
        assertEquals("stationary", 250, record(400), 0.5);
        TSConfig.getInstance(context).setIsMoving(true);
        // The 400 m fix taken while stationary is not used as a base: 250 + (500 - 250) = 500.
        assertEquals("counts from the last counted fix", 500, record(500), 0.5);

        Odometer.resetInstance(); // a new process reads the odometer back from its prefs
        // A fresh instance continues from 500 and from the 500 m fix, adding 100 m, so both the
        // total and the last fix were read back from the preferences.
        assertEquals(600, record(600), 0.5);

        Odometer.getInstance(context).setOdometer(1000);
        // setOdometer replaces the total, and the 4400 m jump from 600 to 5000 is not added.
        assertEquals(1000, record(5000), 0.5);
        assertEquals(1100, record(5100), 0.5);
        Odometer.getInstance(context).resetOdometerState();
        // resetOdometerState clears the last fix along with the total, so the next fix is a new
        // start at 0.
        assertEquals(0, record(0), 0.5);
        assertEquals(100, record(100), 0.5);
    }
}
