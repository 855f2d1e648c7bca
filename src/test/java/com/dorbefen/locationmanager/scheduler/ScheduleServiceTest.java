/*
 * Checks that a schedule delivery through FgsLaunchGate makes ScheduleService turn tracking on and
 * report it as a "schedule" HeadlessEvent with the new state. The test class subscribes itself to
 * the default EventBus to collect those events. Robolectric records the service start, and the
 * test then runs the service from the recorded intent.
 */
package com.dorbefen.locationmanager.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.event.EventManager;
import com.dorbefen.locationmanager.event.HeadlessEvent;
import com.dorbefen.locationmanager.lifecycle.LifecycleManager;
import com.dorbefen.locationmanager.service.FgsLaunchGate;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScheduleServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Schedule events heard on the default bus, in order.
     */
    private final List<HeadlessEvent> headless = new ArrayList<>();

    @Subscribe
    public void onHeadlessEvent(HeadlessEvent event) {
        // Only "schedule" events are kept, so other headless events cannot change the count.
        if ("schedule".equals(event.getEventName())) headless.add(event);
    }

    /**
     * Runs before and after each test, so each test starts with the gate reset, no registration on
     * the bus, and fresh EventManager, LifecycleManager and TSConfig singletons.
     */
    @Before
    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        FgsLaunchGate.resetForTests();
        EventManager.instance = null;
        LifecycleManager.instance = null;
        TSConfig.instance = null;
    }

    @Test
    public void aScheduleToggleChangesTheEnabledStateAndEmitsSchedule() {
        FgsLaunchGate.resetForTests();
        EventBus.getDefault().register(this);
        // A fresh config starts disabled, so the enabled state asserted at the end can only come
        // from the toggle.
        assertFalse(TSConfig.getInstance(app).getEnabled());

        // The schedule path carries the wanted state in EXTRA_ENABLED.
        app.sendBroadcast(new Intent(app, FgsLaunchGate.class)
            .setData(Uri.parse("tslocationmanager://service/schedule"))
            .putExtra(ScheduleService.EXTRA_ENABLED, true));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // Robolectric only records the start; the service is created and started here from that
        // intent.
        Robolectric.buildService(ScheduleService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(TSConfig.getInstance(app).getEnabled());
        // No activity alive: the event goes to the headless task, carrying the state.
        assertEquals(1, headless.size());
        assertEquals("schedule", headless.get(0).getEventName());
        assertEquals(true, headless.get(0).getPayload());
    }
}
