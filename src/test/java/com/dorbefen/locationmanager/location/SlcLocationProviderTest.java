/*
 * Tests SlcLocationProvider by standing in for the platform around it. A fake
 * GeofencingClientProxy.Api logs geofence adds and removes and keeps the stationary PendingIntent.
 * Location batches and geofence exits arrive by sending the provider's PendingIntents with Play
 * services extras, and the stop timer is looked up among Robolectric's scheduled alarms. setUp
 * resets the static singletons, starts an activity, records "location" and "motionchange" events
 * in heard and singleLocation results in results, then starts the provider. Motion-change jobs run
 * on WorkManager and are awaited by polling results; jobResult skips the job and emits its result
 * directly.
 */
package com.dorbefen.locationmanager.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import androidx.work.Data;
import androidx.work.WorkManager;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.core.ActivityUpdates;
import com.dorbefen.locationmanager.core.LocationHistoryDAO;
import com.dorbefen.locationmanager.core.MotionActivityManager;
import com.dorbefen.locationmanager.core.SQLiteLocationStore;
import com.dorbefen.locationmanager.event.EventManager;
import com.dorbefen.locationmanager.event.SingleLocationResult;
import com.dorbefen.locationmanager.geofence.GeofencingClientProxy;
import com.dorbefen.locationmanager.lifecycle.LifecycleManager;
import com.dorbefen.locationmanager.scheduler.TSScheduleManager;
import com.dorbefen.locationmanager.service.FgsLaunchGate;
import com.dorbefen.locationmanager.service.GeofencingService;
import com.dorbefen.locationmanager.util.TSEventBus;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Significant-change tracking, fed as Play services and the AlarmManager feed it. */
@RunWith(RobolectricTestRunner.class)
public class SlcLocationProviderTest {

    /**
     * Request id of the stationary geofence; geofences logs it with a "+" prefix when added and
     * "-" when removed.
     */
    private static final String STATIONARY = "tslocationmanager:slc:stationary";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = app.getSystemService(AlarmManager.class);
    private final List<String> heard = new ArrayList<>();
    private final List<String> geofences = new ArrayList<>();
    private final List<SingleLocationResult> results = new ArrayList<>();
    /**
     * Captured by the fake addGeofences so a test can deliver a stationary geofence exit through
     * it.
     */
    private PendingIntent stationaryIntent;
    private String resultsToken;
    private SlcLocationProvider slc;

    @Before
    public void setUp() {
        reset();
        // Only the first geofence id of each request is logged, and the success and failure
        // callbacks are never called.
        GeofencingClientProxy.sApiForTest = new GeofencingClientProxy.Api() {
            @Override public void addGeofences(GeofencingRequest request, PendingIntent pi,
                    OnSuccessListener<Void> ok, OnFailureListener fail) {
                geofences.add("+" + request.getGeofences().get(0).getRequestId());
                stationaryIntent = pi;
            }
            @Override public void removeGeofences(List<String> ids, OnSuccessListener<Void> ok, OnFailureListener fail) {
                geofences.add("-" + ids.get(0));
            }
            @Override public void removeGeofences(PendingIntent pi) {}
        };
        BackgroundGeolocation.getInstance(app);
        EventManager events = EventManager.getInstance(app);
        // A live activity is set up before the listeners are added, so the app is not in its
        // headless state during these tests.
        Robolectric.buildActivity(Activity.class).setup();
        for (String name : new String[] {"location", "motionchange"}) {
            events.addListener(name, data -> heard.add(name));
        }
        events.ready();
        // The token is kept so tearDown can remove exactly this subscription.
        resultsToken = TSEventBus.get().on("singleLocation", e -> results.add((SingleLocationResult) e));
        slc = SlcLocationProvider.getInstance(app);
        slc.start();
    }

    @After
    public void tearDown() {
        slc.stop();
        TSEventBus.get().off("singleLocation", resultsToken);
        SQLiteLocationStore.instance.close();
        LocationHistoryDAO.instance.dbHelper.close();
        reset();
    }

    /** The singletons these jobs touch, as a fresh process has them. */
    private static void reset() {
        // The old instances are unsubscribed from both process-wide buses before being nulled;
        // otherwise they would keep receiving events in later tests.
        if (BackgroundGeolocation.instance != null) EventBus.getDefault().unregister(BackgroundGeolocation.instance);
        EventManager manager = EventManager.instance;
        if (manager != null) {
            TSEventBus.get().off(FgsLaunchGate.EVENT_DELIVERY_PAUSE, manager.pauseSubscription);
            TSEventBus.get().off(FgsLaunchGate.EVENT_DELIVERY_RESUME, manager.resumeSubscription);
        }
        FgsLaunchGate.resetForTests();
        GeofencingClientProxy.sApiForTest = null;
        ActivityUpdates.instance = null;
        BackgroundGeolocation.instance = null;
        EventManager.instance = null;
        LifecycleManager.instance = null;
        SlcLocationProvider.instance = null;
        PassiveLocationProvider.instance = null;
        TSScheduleManager.instance = null;
        TSConfig.instance = null;
        SQLiteLocationStore.instance = null;
        LocationHistoryDAO.instance = null;
    }

    /** A fix {@code north} metres north of the origin, {@code ageS} seconds old. */
    private static Location fix(double north, float accuracy, long ageS) {
        Location location = new Location("fused");
        // The divisor turns metres north into degrees of latitude; the timestamp is set ageS
        // seconds into the past.
        location.setLatitude(-12.05 + north / 111_195.0);
        location.setLongitude(-77.04);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis() - ageS * 1000L);
        return location;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Play services fills the PendingIntent it was given: a batch of fixes, or a geofence event. */
    private void send(PendingIntent pi, Intent fillIn) throws Exception {
        // send merges fillIn's extras into the intent; idle then lets the main-looper handling of
        // the delivery run.
        pi.send(app, 0, fillIn);
        idle();
    }

    private void batch(PendingIntent pi, Location... fixes) throws Exception {
        // The batch is attached under the extra key from which the provider's receiver reads a
        // LocationResult.
        send(pi, new Intent().putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                LocationResult.create(Arrays.asList(fixes))));
    }

    private static Intent exit(String id, Location at) {
        Parcel parcel = Parcel.obtain();
        ((Parcelable) new Geofence.Builder().setRequestId(id).setCircularRegion(at.getLatitude(), at.getLongitude(), 100)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                .build()).writeToParcel(parcel, 0);
        ArrayList<byte[]> list = new ArrayList<>(List.of(parcel.marshall()));
        parcel.recycle();
        return new Intent().putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_EXIT)
                .putExtra("com.google.android.location.intent.extra.geofence_list", list)
                .putExtra("com.google.android.location.intent.extra.triggering_location", at);
    }

    /** The stop-timer's alarm, or null. */
    private ShadowAlarmManager.ScheduledAlarm stopTimer() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Matches the alarm whose PendingIntent carries ACTION_STATIONARY_CHECK; alarms
            // without a PendingIntent are skipped.
            if (alarm.operation != null && SlcLocationProvider.ACTION_STATIONARY_CHECK.equals(
                    shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm;
        }
        return null;
    }

    /** Lets WorkManager run the motion-change job until the n-th result is out. */
    private void runJob(int n) throws Exception {
        // Polls for up to 20 s, idling the main looper each time so WorkManager callbacks posted
        // there can run; the final idle applies the effects of the n-th result.
        long end = System.currentTimeMillis() + 20_000;
        while (results.size() < n) {
            assertTrue("job timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    private int jobs() throws Exception {
        // Counts the WorkInfos under the unique work name for request 1, which tells whether a new
        // job was enqueued.
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork("single-location:1").get().size();
    }

    /** What SingleLocationJob hands on for a stationary motion change. */
    private void jobResult(Location location) {
        // Result for request 1 with isMoving false and persist true, as a stationary motion change
        // produces.
        Data data = new Data.Builder().putBoolean("isMoving", false).putBoolean("persist", true).build();
        TSEventBus.get().emit("singleLocation", new SingleLocationResult(1, location, data));
    }

    private boolean isMoving() {
        return TSConfig.getInstance(app).getIsMoving();
    }

    private void assertStationaryAt(Location at) {
        // Stationary means not moving, a stationary geofence centred on the fix, no moving
        // geofence centre and no stop timer.
        assertFalse(isMoving());
        assertEquals(at.getLatitude(), slc.stationaryGeofenceMonitor.getCenter().getLatitude(), 1e-9);
        assertNull(slc.movingGeofenceCenter);
        assertNull(stopTimer());
    }

    @Test
    public void aBatchIsEvaluatedFixByFixAndStopTearsDown() throws Exception {
        assertTrue(slc.isRunning());
        Location ghost = fix(800, 600, 30);
        // Of the seven fixes only three count: the first, the 500 m one and the first ghost.
        // Identical coordinates, a step inside both accuracy circles, the ghost's repeat and the
        // 50 km jump in 10 s are all rejected.
        batch(SlcLocationProvider.getPendingIntent(app),
                fix(0, 20, 120),
                fix(0, 20, 60),          // same coordinates: noise
                fix(30, 20, 50),         // inside both accuracy circles: noise
                fix(500, 20, 40),
                ghost,                   // poor accuracy, first seen: accepted and learned
                fix(800, 600, 20),       // the ghost's coordinates again
                fix(50_000, 20, 10));    // 50 km in 110 s: implied anomaly
        assertEquals(List.of("location", "location", "location"), heard);
        assertEquals(3, SQLiteLocationStore.getInstance(app).count());
        assertTrue(slc.isGhostLocation(ghost));

        // stop also drops the listener id and the learned ghosts and stops the passive provider.
        slc.stop();
        assertFalse(slc.isRunning());
        assertNull(slc.locationUpdateListenerId);
        assertTrue(slc.ghostCoordinates.isEmpty());
        assertFalse(PassiveLocationProvider.getInstance(app).isRunning());
    }

    @Test
    public void motionChangesSwapTheGeofencesAndTheStopTimer() {
        // With the permission granted and a client that succeeds at once, going stationary can
        // start motion activity updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        ActivityUpdates.instance = new ActivityUpdates.ActivityUpdateClient() {   // the device's activity client
            @Override public void requestActivityUpdates(long ms, PendingIntent pi, OnSuccessListener<Void> ok, OnFailureListener f) {
                ok.onSuccess(null);
            }
            @Override public void removeActivityUpdates(PendingIntent pi) {}
            @Override public void removeActivityTransitionUpdates(PendingIntent pi) {}
            @Override public void requestActivityTransitionUpdates(ActivityTransitionRequest r, PendingIntent pi, OnFailureListener f) {}
        };
        Location here = fix(0, 10, 0);
        // Going stationary adds the stationary geofence, starts the passive provider and starts
        // activity updates.
        slc.handleMotionChange(here, false, true);    // requestMotionChange(false) with its fix
        assertStationaryAt(here);
        assertEquals(List.of("+" + STATIONARY), geofences);
        assertTrue(PassiveLocationProvider.getInstance(app).isRunning());
        assertTrue(MotionActivityManager.isActive());

        Location there = fix(400, 10, 0);
        // Going moving removes the stationary geofence, centres the moving geofence on the fix,
        // arms the stop timer 20 min ahead and stops activity updates.
        slc.handleMotionChange(there, true, true);
        assertTrue(isMoving());
        assertNull(slc.stationaryGeofenceMonitor.getCenter());
        assertEquals("-" + STATIONARY, geofences.get(1));
        assertEquals(there, slc.movingGeofenceCenter);
        assertEquals(SystemClock.elapsedRealtime() + 20 * 60_000L, stopTimer().getTriggerAtMs());
        assertFalse(MotionActivityManager.isActive());
        idle();
        // Each motion change emits a "location" followed by a "motionchange", and these reach the
        // listeners only after the looper runs.
        assertEquals(List.of("location", "motionchange", "location", "motionchange"), heard);
    }

    @Test
    public void theStopTimerRunsTheMotionChangeJobToStationary() throws Exception {
        Location here = fix(0, 10, 0);
        slc.handleMotionChange(here, true, true);
        // Firing the alarm enqueues the motion-change job; with no fix from the host, the job
        // commits stationary at the session's best fix, here the first one.
        shadowOf(alarms).fireAlarm(stopTimer());
        idle();
        runJob(1);
        assertFalse(results.get(0).inputData.getBoolean("isMoving", true));
        assertStationaryAt(here);     // the host has no fix: the best fix of the session
    }

    @Test
    public void theMovingGeofenceExitAndPassiveFixesRecentre() throws Exception {
        slc.handleMotionChange(fix(0, 10, 60), true, true);
        Location exitAt = fix(300, 10, 0);
        // An exit from the moving geofence recentres it on the triggering location and emits one
        // "location".
        send(SlcLocationProvider.getMovingGeofencePendingIntent(app), exit(SlcLocationProvider.MOVING_GEOFENCE_REQUEST_ID, exitAt));
        assertEquals(exitAt.getLatitude(), slc.movingGeofenceCenter.getLatitude(), 1e-9);
        assertEquals(List.of("location", "motionchange", "location"), heard);

        assertTrue(PassiveLocationProvider.getInstance(app).running.get());   // the stream runs while moving
        PendingIntent passive = PassiveLocationProvider.getPendingIntent(app);
        // 120 m from the centre leaves it in place while 130 m moves it, so the recentring
        // threshold lies between those two distances.
        batch(passive, fix(420, 10, 0));             // 120 m: less than half the distance filter
        assertEquals(exitAt.getLatitude(), slc.movingGeofenceCenter.getLatitude(), 1e-9);
        Location drifted = fix(430, 10, 0);
        batch(passive, drifted);
        assertEquals(drifted.getLatitude(), slc.movingGeofenceCenter.getLatitude(), 1e-9);
    }

    @Test
    public void theStationaryGeofenceExitRunsTheJobToMoving() throws Exception {
        slc.handleMotionChange(fix(0, 10, 0), false, true);
        // The exit is delivered to GeofencingService; Robolectric only records the start, so the
        // test creates and runs the service itself.
        send(stationaryIntent, exit(STATIONARY, fix(200, 10, 0)));
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(GeofencingService.class, started).create().startCommand(0, 1);
        runJob(1);
        assertTrue(results.get(0).inputData.getBoolean("isMoving", false));
    }

    @Test
    public void aGhostAnchorHoldsStationaryUntilAnAccurateFixOrTheTimeout() throws Exception {
        Location start = fix(0, 10, 120);
        slc.handleMotionChange(start, true, true);
        // A fix with 500 m accuracy seen for the first time is accepted and learned as a ghost.
        batch(SlcLocationProvider.getPendingIntent(app), fix(300, 500, 60));   // learned as a ghost
        // A stationary result at a ghost fix is not committed; the provider waits in
        // pendingStationary and stays moving.
        jobResult(fix(300, 500, 0));
        assertTrue(slc.pendingStationary);
        assertTrue(isMoving());

        Location accurate = fix(50, 20, 0);
        // The next accurate fix ends the wait and becomes the stationary anchor.
        batch(SlcLocationProvider.getPendingIntent(app), accurate);
        assertFalse(slc.pendingStationary);
        assertStationaryAt(accurate);

        Location again = fix(1000, 10, 0);
        slc.handleMotionChange(again, true, true);
        jobResult(fix(300, 500, 0));
        assertTrue(slc.pendingStationary);
        // With no accurate fix, the wait lasts 30 s: at 29 s the provider is still moving, and at
        // 30 s it commits at the last good fix.
        idleFor(Duration.ofSeconds(29));
        assertTrue(isMoving());
        idleFor(Duration.ofSeconds(1));
        assertStationaryAt(again);

        // Restarted while moving, with a ghost as the only fix: the timeout commits it all the same.
        slc.handleMotionChange(fix(2000, 10, 0), true, true);
        // stop and start clear the learned ghosts, so afterwards the 3000 m ghost is the only and
        // best fix, and a null job result still waits before committing at it.
        slc.stop();
        slc.start();
        Location ghost = fix(3000, 400, 0);
        batch(SlcLocationProvider.getPendingIntent(app), ghost);   // the best fix, learned as a ghost
        jobResult(null);
        assertTrue(slc.pendingStationary);
        idleFor(Duration.ofSeconds(30));
        assertStationaryAt(ghost);
    }

    @Test
    public void noiseAndGhostRules() {
        slc.handleMotionChange(fix(0, 10, 0), true, true);
        assertTrue("one circle ten times the other: no overlap gate", slc.evaluateLocation(fix(50, 100, 0)));
        assertFalse("overlapping circles", slc.evaluateLocation(fix(25, 20, 0)));
        assertTrue(slc.evaluateLocation(fix(35, 20, 0)));

        // A 150 m accuracy fix repeated at the same spot is accepted both times, since that
        // accuracy is below the ghost level.
        assertTrue(slc.evaluateLocation(fix(200, 150, 0)));
        assertTrue("150 m is not yet a ghost", slc.evaluateLocation(fix(200, 150, 0)));
        // GHOST_HISTORY_SIZE + 1 distinct 400 m-accuracy fixes are each accepted and learned; the
        // cap then evicts the first one, at 300 m.
        for (int i = 0; i <= SlcLocationProvider.GHOST_HISTORY_SIZE; i++) {
            assertTrue(slc.evaluateLocation(fix(300 + i, 400, 0)));
        }
        assertEquals(SlcLocationProvider.GHOST_HISTORY_SIZE, slc.ghostCoordinates.size());
        // 301 m is still in the history, so it is rejected as a ghost.
        assertFalse(slc.evaluateLocation(fix(301, 400, 0)));
        assertTrue("the oldest ghost was evicted", slc.evaluateLocation(fix(300, 400, 0)));
        Location noAccuracy = fix(302, 400, 0);
        // Without an accuracy value a fix is never classed as a ghost.
        noAccuracy.removeAccuracy();
        assertFalse(slc.isGhostLocation(noAccuracy));
    }

    @Test
    public void stopTimerRules() throws Exception {
        TSConfig config = TSConfig.getInstance(app);
        config.updateWithJSONObject(new JSONObject().put("stopTimeout", 15));
        // The fix is 600 s old and stopTimeout is 15 min; the timer armed here is the reference
        // for the next two batches.
        slc.handleMotionChange(fix(0, 10, 600), true, true);
        long armed = stopTimer().getTriggerAtMs();
        idleFor(Duration.ofMinutes(1));
        PendingIntent stream = SlcLocationProvider.getPendingIntent(app);
        Location best = fix(20, 5, 540);
        batch(stream, best);                      // within the stationary radius: the countdown goes on
        assertEquals(armed, stopTimer().getTriggerAtMs());
        // 100 m from the anchor counts as movement, and the timer restarts 20 min from now even
        // though stopTimeout is 15.
        batch(stream, fix(100, 5, 480));          // beyond it: the countdown restarts (20 min at least)
        assertEquals(SystemClock.elapsedRealtime() + 20 * 60_000L, stopTimer().getTriggerAtMs());

        idleFor(Duration.ofMinutes(1));
        // The result's fix is 6 min old, so the provider stays moving and re-arms the timer.
        jobResult(fix(100, 5, 360));
        assertTrue("a stale fix does not commit", isMoving());
        assertEquals(SystemClock.elapsedRealtime() + 20 * 60_000L, stopTimer().getTriggerAtMs());

        int jobs = jobs();
        // The last movement, the fix 480 s old, lies within the 15 min stopTimeout, so this noise
        // enqueues no job.
        batch(stream, fix(20, 5, 470));           // noise; movement 8 min ago is within stopTimeout
        assertEquals(jobs, jobs());
        config.updateWithJSONObject(new JSONObject().put("stopTimeout", 5));
        // With stopTimeout now 5 min the same noise triggers a job, and runJob(2) waits for its
        // result, which commits at best, the most accurate fix of the session.
        batch(stream, fix(20, 5, 460));           // noise after stopTimeout: the backstop
        runJob(2);
        assertStationaryAt(best);

        // A stopTimeout of 0 turns the stop timer off, so moving arms no alarm.
        config.updateWithJSONObject(new JSONObject().put("stopTimeout", 0));
        slc.handleMotionChange(fix(500, 10, 0), true, true);
        assertNull("no stop-timer", stopTimer());
    }
}
