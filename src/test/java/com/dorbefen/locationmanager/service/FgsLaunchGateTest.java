package com.dorbefen.locationmanager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.event.EventManager;
import com.dorbefen.locationmanager.geofence.GeofencingReceiver;
import com.dorbefen.locationmanager.lifecycle.LifecycleManager;
import com.dorbefen.locationmanager.scheduler.ScheduleService;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FgsLaunchGateTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        FgsLaunchGate.resetForTests();
        // Enabled and moving make TrackingService a service that should run, which the tracking
        // cases rely on.
        TSConfig.getInstance(app).set(TSConfig.ENABLED, true);
        TSConfig.getInstance(app).set(TSConfig.IS_MOVING, true);
    }

    @After
    public void tearDown() {
        FgsLaunchGate.resetForTests();
        // Launch failures are kept in a static collection that outlives the test, so it is emptied
        // here.
        AbstractService.failedLaunches.clear();
        EventManager.instance = null;
        LifecycleManager.instance = null;
        TSConfig.instance = null;
    }

    /** Play services' broadcast to the gate, delivered as the device delivers it. */
    private void broadcast(String path) {
        app.sendBroadcast(new Intent(app, FgsLaunchGate.class)
            .setData(Uri.parse("tslocationmanager://service/" + path)));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedService();
    }

    /** The platform's part of a recorded startForegroundService. */
    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> build(Intent intent) throws Exception {
        Class<? extends Service> cls =
            (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildService(cls, intent).create();
    }

    private static Service launch(Intent intent) throws Exception {
        return build(intent).startCommand(0, 1).get();
    }

    /** The platform refuses the service's foreground start (API 31+, app in background). */
    private static void refuse(Intent intent) throws Exception {
        ServiceController<? extends Service> controller = build(intent);
        // ForegroundServiceStartNotAllowedException is what the platform throws when an app in the
        // background may not start a foreground service.
        shadowOf(controller.get()).setThrowInStartForeground(
            new ForegroundServiceStartNotAllowedException("app in background"));
        controller.startCommand(0, 1);
    }

    private static boolean closed() {
        return FgsLaunchGate.isServiceLaunchGateClosed();
    }

    @Test
    public void eachKnownPathStartsItsServiceInTheForegroundAndAnUnknownOneNothing() throws Exception {
        // An unknown path starts nothing and leaves the gate open.
        broadcast("nowhere");
        assertNull(nextStarted());
        assertFalse(closed());

        Map<String, Class<?>> paths = new LinkedHashMap<>();
        paths.put("geofencing", GeofencingService.class);
        paths.put("tracking", TrackingService.class);
        paths.put("activityrecognition", ActivityRecognitionService.class);
        paths.put("polygongeofencing", PolygonGeofencingService.class);
        paths.put("locationrequest", LocationRequestService.class);
        paths.put("schedule", ScheduleService.class);
        // Each service is launched before the next path is sent, so each broadcast finds the gate
        // open; LinkedHashMap keeps that order.
        for (Map.Entry<String, Class<?>> path : paths.entrySet()) {
            broadcast(path.getKey());
            Intent started = nextStarted();
            assertEquals(path.getKey(), path.getValue().getName(), started.getComponent().getClassName());
            Service service = launch(started);
            assertNotNull(path.getKey(), shadowOf(service).getLastForegroundNotification());
            // TrackingService stays in the foreground while moving.
            assertEquals(path.getKey() + " stops when done", !"tracking".equals(path.getKey()),
                shadowOf(service).isStoppedBySelf());
            assertFalse(path.getKey() + " reported launched", closed());
        }
        // Exactly one service was started per path.
        assertNull(nextStarted());
    }

    @Test
    public void aColdStartClosesTheGateAndPausesDeliveryUntilEveryStartedServiceLaunched() throws Exception {
        // The first delivery closes the gate and pauses event delivery.
        broadcast("geofencing");
        assertTrue(closed());
        assertTrue(EventManager.getInstance(app).gatePaused);

        // A second delivery while the gate is closed joins the burst.
        broadcast("tracking");
        launch(nextStarted());
        assertTrue(closed());
        launch(nextStarted());
        assertFalse(closed());
        assertTrue(FgsLaunchGate.isReady());
        assertFalse(EventManager.getInstance(app).gatePaused);
    }

    @Test
    public void theLaunchWaitsTheConfiguredDelay() {
        // With a 5000 ms delay the start is not recorded at 4999 ms, only once the clock reaches
        // 5000 ms.
        TSConfig.getInstance(app).set(TSConfig.SERVICE_LAUNCH_DELAY, 5000L);
        broadcast("geofencing");
        assertTrue(closed());
        idleFor(4999);
        assertNull(nextStarted());
        idleFor(1);
        assertEquals(GeofencingService.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aRefusedLaunchIsRetriedOnTheNextDeliveryOrDroppedWhenNoLongerWanted() throws Exception {
        // The refused start reopens the gate instead of holding it until the watchdog.
        broadcast("tracking");
        refuse(nextStarted());
        assertFalse("a launch failure reopens the gate", closed());

        // A later GeofencingReceiver delivery retries the service that failed.
        app.sendBroadcast(new Intent(app, GeofencingReceiver.class));
        idle();
        Intent retried = nextStarted();
        assertEquals(TrackingService.class.getName(), retried.getComponent().getClassName());

        refuse(retried);
        // Once stationary, TrackingService is no longer wanted, so the next delivery drops the
        // retry and clears its failure record.
        TSConfig.getInstance(app).setIsMoving(false);
        app.sendBroadcast(new Intent(app, GeofencingReceiver.class));
        idle();
        assertNull("tracking is not wanted while stationary", nextStarted());
        assertTrue(AbstractService.failedLaunches.isEmpty());
    }

    @Test
    public void gateRules() throws Exception {
        // A launch reported before the queue drained is buffered; the drain starts the burst
        // afresh, so only the drained start's own report reopens the gate.
        TSConfig.getInstance(app).set(TSConfig.SERVICE_LAUNCH_DELAY, 5000L);
        broadcast("geofencing");
        launch(new Intent(app, GeofencingService.class));
        assertTrue(closed());
        idleFor(5000);
        assertTrue(closed());
        launch(nextStarted());
        assertFalse(closed());

        // A failure drops its service from the burst; the others still hold the gate.
        FgsLaunchGate.resetForTests();
        // Zero delay: both starts are recorded at once, the tracking one is refused, and the
        // geofencing one alone still keeps the gate closed until it launches.
        TSConfig.getInstance(app).set(TSConfig.SERVICE_LAUNCH_DELAY, 0L);
        broadcast("geofencing");
        broadcast("tracking");
        Intent geofencing = nextStarted();
        refuse(nextStarted());
        assertTrue(closed());
        launch(geofencing);
        assertFalse(closed());

        // The watchdog reopens a gate whose services never report.
        FgsLaunchGate.resetForTests();
        // Nothing is launched here; the gate is still closed at 29,999 ms and reopens at 30,000
        // ms.
        broadcast("geofencing");
        idleFor(29_999);
        assertTrue(closed());
        idleFor(1);
        assertFalse(closed());
        // Opened by the watchdog rather than by reports, the gate is not ready, but event delivery
        // resumes.
        assertFalse(FgsLaunchGate.isReady());
        assertFalse(EventManager.getInstance(app).gatePaused);
    }
}
