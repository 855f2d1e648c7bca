/*
 * Tests location plausibility checks in two places: the passive and significant-change providers'
 * evaluateLocation, and LocationFilter decisions on LocationMetrics built by
 * LocationMetricsEngine. The engine and filters take their settings from a fresh default TSConfig.
 * Fixes are placed a given number of metres north of one point, so distances and speeds can be set
 * directly in metres and milliseconds.
 */
package com.dorbefen.locationmanager.location.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.location.PassiveLocationProvider;
import com.dorbefen.locationmanager.location.SlcLocationProvider;
import com.dorbefen.locationmanager.location.filter.LocationFilterResult.Decision;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationFilterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A fix {@code north} metres north of a fixed point, at {@code t} ms. */
    static Location fix(double north, long t, float accuracy) {
        Location l = new Location("fused");
        // 110,622 metres per degree of latitude turns the metre offset into degrees, so fix(100,
        // …) lies 100 m north of fix(0, …).
        l.setLatitude(-12.0 + north / 110_622.0);
        l.setLongitude(-77.0);
        l.setTime(t);
        l.setAccuracy(accuracy);
        return l;
    }

    @Test
    public void noiseJumpIsRejectedByPassiveAndSlcEvaluation() {
        PassiveLocationProvider passive = PassiveLocationProvider.getInstance(context);
        SlcLocationProvider slc = SlcLocationProvider.getInstance(context);
        passive.start();
        slc.start();
        try {
            // A walk north at 10 m/s, a fix every 10 s; the fourth jumps 5 km (500 m/s).
            double[] north = {0, 100, 200, 5200, 300, 400};
            for (int i = 0; i < north.length; i++) {
                Location l = fix(north[i], 1_000_000L + i * 10_000L, 10f);
                boolean plausible = i != 3;
                assertEquals("passive fix " + i, plausible, passive.evaluateLocation(l));
                assertEquals("SLC fix " + i, plausible, slc.evaluateLocation(l));
            }
        } finally {
            // Both providers are singletons; stopping them and clearing instance keeps later tests
            // from seeing a running provider.
            passive.stop();
            slc.stop();
            PassiveLocationProvider.instance = null;
            SlcLocationProvider.instance = null;
        }
    }

    @Test
    public void filterRules() {
        TSConfig config = TSConfig.getInstance(context);
        // The engine keeps state between computeFor calls (see the third-in-a-row case below), so
        // the order of the calls in this test matters.
        LocationMetricsEngine engine = new LocationMetricsEngine(config.geo().filter);
        LocationFilter odometer = new LocationFilter(LocationFilter.Type.Odometer);
        odometer.configure(config);
        odometer.onMotionChange(true);
        LocationFilter tracking = new LocationFilter(LocationFilter.Type.Tracking);
        tracking.configure(config);
        // A threshold of 0 turns the accuracy gate off for the tracking filter, so the same poor
        // fix gets opposite decisions.
        tracking.setAccuracyThreshold(0);

        // Accuracy threshold: the odometer's (100 m by default) rejects a 150 m fix; 0 = no gate.
        LocationMetrics poor = engine.computeFor(fix(500, 60_000, 150f), fix(0, 0, 10f), 0);
        assertEquals(Decision.REJECTED, odometer.evaluate(poor).decision);
        assertEquals(Decision.ACCEPTED, tracking.evaluate(poor).decision);

        // Implied anomaly: too fast, or a jump beyond both accuracies with no time between.
        assertTrue(engine.computeFor(fix(700, 10_000, 10f), fix(0, 0, 10f), 0).impliedAnomaly);
        // 30 m with no time between is more than the 10 m + 10 m accuracies; the 15 m case below
        // is within them and is not flagged.
        assertTrue(engine.computeFor(fix(30, 0, 10f), fix(0, 0, 10f), 0).impliedAnomaly);
        LocationMetrics third = engine.computeFor(fix(30, 0, 10f), fix(0, 0, 10f), 0);
        assertFalse("third in a row is trusted", third.impliedAnomaly);
        assertFalse(engine.computeFor(fix(15, 0, 10f), fix(0, 0, 10f), 0).impliedAnomaly);
        LocationMetrics jump = engine.computeFor(fix(700, 10_000, 10f), fix(0, 0, 10f), 0);
        assertEquals(Decision.REJECTED, tracking.evaluate(jump).decision);
        // The same 700 m in 10 s with 800 as the third argument instead of 0 is not flagged.
        assertFalse(engine.computeFor(fix(700, 10_000, 10f), fix(0, 0, 10f), 800).impliedAnomaly);

        // Odometer noise floor: accuracies 30 and 40 m make 50 m of noise.
        LocationFilterResult within = odometer.evaluate(engine.computeFor(fix(45, 60_000, 30f), fix(0, 0, 40f), 0));
        assertEquals(Decision.ACCEPTED, within.decision);
        assertEquals(0, within.selectedDelta, 0);
        // The 60 m move lies beyond the 50 m floor and counts in full, not as the 10 m above it.
        assertEquals(60, odometer.evaluate(engine.computeFor(fix(60, 60_000, 30f), fix(0, 0, 40f), 0)).selectedDelta, 0.5);
        // The tracking filter applies no such floor, so the same 45 m move counts.
        assertEquals(45, tracking.evaluate(engine.computeFor(fix(45, 60_000, 30f), fix(0, 0, 40f), 0)).selectedDelta, 0.5);
    }
}
