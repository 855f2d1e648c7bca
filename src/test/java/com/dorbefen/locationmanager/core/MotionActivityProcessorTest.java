/*
 * Robolectric tests of motion-activity handling from end to end: requesting and removing activity
 * updates through a recording fake client, entering the moving state on a trigger activity,
 * starting TrackingService through FgsLaunchGate and recording the fixes its filter accepts, and
 * returning to stationary after an unbroken stopTimeout of STILL. Play services deliveries are
 * simulated as broadcasts, queued work runs when the main looper is idled, and recorded service
 * starts are run by hand as the host would. tearDown clears the many singletons and bus
 * subscriptions so each test starts from a fresh process state.
 */
package com.dorbefen.locationmanager.core;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.event.EventManager;
import com.dorbefen.locationmanager.event.HeadlessEvent;
import com.dorbefen.locationmanager.lifecycle.LifecycleManager;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.geofence.TSGeofenceManager;
import com.dorbefen.locationmanager.location.Odometer;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.motion.MotionActivityReceiver;
import com.dorbefen.locationmanager.service.AbstractService;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.service.FgsLaunchGate;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.locationmanager.util.TSEventBus;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MotionActivityProcessorTest {

    /** The app's headless task (no activity is alive here). */
    public static class HeadlessTask {
        /**
         * Names of the HeadlessEvents it receives from the default EventBus, in delivery order.
         */
        public final List<String> heard = new ArrayList<>();

        @Subscribe
        public void onHeadlessEvent(HeadlessEvent event) {
            heard.add(event.getEventName());
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final HeadlessTask headlessTask = new HeadlessTask();
    private final List<String> calls = new ArrayList<>();
    /** When set, the device's activity requests fail with it. */
    private Exception failure;
    private TSConfig config;

    /** The device's activity client (the ActivityUpdates.instance seam). */
    private final ActivityUpdates.ActivityUpdateClient client = new ActivityUpdates.ActivityUpdateClient() {
        @Override public void requestActivityUpdates(long ms, PendingIntent pi, OnSuccessListener<Void> ok, OnFailureListener fail) {
            calls.add("request " + which(pi));
            // Callbacks run synchronously, so the manager's reaction is complete before
            // startUpdates returns.
            if (failure != null) fail.onFailure(failure); else ok.onSuccess(null);
        }
        @Override public void removeActivityUpdates(PendingIntent pi) { calls.add("remove " + which(pi)); }
        @Override public void removeActivityTransitionUpdates(PendingIntent pi) { calls.add("removeTransitions " + which(pi)); }
        @Override public void requestActivityTransitionUpdates(ActivityTransitionRequest req, PendingIntent pi, OnFailureListener fail) {
            calls.add("transitions " + which(pi));
            if (failure != null) fail.onFailure(failure);
        }
    };

    private String which(PendingIntent pi) {
        // Tells registrations apart by PendingIntent equality: the receiver's, the gate's built
        // with a null argument, or anything else.
        return pi.equals(MotionActivityReceiver.getActivityPendingIntent(app)) ? "receiver"
            : pi.equals(MotionActivityManager.buildActivityIntent(app, null)) ? "gate" : "other";
    }

    @Before
    public void setUp() {
        // Swapped in before any code asks for the client, so no Play services request is made.
        ActivityUpdates.instance = client;
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.ACCESS_FINE_LOCATION);
        config = TSConfig.getInstance(app);
        // Enabled so deliveries are acted on; one test turns this off.
        config.set(TSConfig.ENABLED, true);
    }

    @After
    public void tearDown() {
        ActivityUpdates.instance = null;
        // The default EventBus and TSEventBus are process-wide, so subscribers added during a test
        // are removed here; otherwise they would hear a later test's events.
        EventBus.getDefault().unregister(headlessTask);
        if (BackgroundGeolocation.instance != null) {
            EventBus.getDefault().unregister(BackgroundGeolocation.instance);
            BackgroundGeolocation.instance = null;
        }
        EventManager events = EventManager.instance;
        if (events != null) {
            TSEventBus.get().off(FgsLaunchGate.EVENT_DELIVERY_PAUSE, events.pauseSubscription);
            TSEventBus.get().off(FgsLaunchGate.EVENT_DELIVERY_RESUME, events.resumeSubscription);
        }
        EventManager.instance = null;
        LifecycleManager.instance = null;
        GeofenceStore.instance = null;
        // The active flag is static and would otherwise carry into the next test.
        MotionActivityManager.setActive(false);
        MotionActivityProcessor.instance = null;
        FgsLaunchGate.resetForTests();
        AbstractService.failedLaunches.clear();
        TSConfig.instance = null;
        TSGeofenceManager.instance = null;
        TSLocationManager.instance = null;
        LocationDispatcher.instance = null;
        SQLiteLocationStore.instance = null;
        Odometer.resetInstance();
        TrackingService.filter = null;
    }

    private static void idle() {
        // Broadcasts and posted work run only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleMinutes(double minutes) {
        // Advances the clock and runs whatever falls due; for example 5 - 0.001 minutes is 299,940
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (minutes * 60_000)));
    }

    private Intent activityResult(Class<?> receiver, int type) {
        ActivityRecognitionResult result = new ActivityRecognitionResult(
            new DetectedActivity(type, 100), System.currentTimeMillis(), SystemClock.elapsedRealtime());
        // The extra from which ActivityRecognitionResult reads a result; confidence 100.
        return new Intent(app, receiver)
            .putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", result);
    }

    /** Play services' delivery to the receiver registration (the one used on API 31+). */
    private void activity(int type) {
        app.sendBroadcast(activityResult(MotionActivityReceiver.class, type));
        idle();
    }

    /** The host's part of a recorded startForegroundService; null when none was recorded. */
    @SuppressWarnings("unchecked")
    private Class<?> launchNext() throws Exception {
        // Robolectric only records a started service; this takes the next one, runs its create and
        // start command, and returns its class, or null when none was recorded.
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) return null;
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        idle();
        return cls;
    }

    /**
     * Longitude is fixed; the fix time is the given number of seconds after now.
     */
    private static Location fix(double lat, float accuracy, long seconds) {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(-77.04);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis() + seconds * 1000);
        return location;
    }

    /** Play services' delivery to the tracking path; the gate starts TrackingService. */
    private void track(Location... locations) throws Exception {
        // The URI data selects the tracking path in the gate, and the locations travel as a
        // LocationResult extra.
        app.sendBroadcast(new Intent(app, FgsLaunchGate.class)
            .setData(Uri.parse("tslocationmanager://service/tracking"))
            .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(asList(locations))));
        idle();
        assertEquals(TrackingService.class, launchNext());
    }

    private int recorded() {
        return SQLiteLocationStore.getInstance(app).getAllLocations().size();
    }

    @Test
    public void startUpdatesRequestsWhenWantedAndPermittedAndStopUpdatesRemovesThem() {
        // Entering the moving pace removes the gate registration's transition and activity
        // updates, then requests updates on the receiver registration.
        TSGeofenceManager.changePace(app, true, null);     // location-tracking mode: the pace requests them
        assertEquals(asList("removeTransitions gate", "remove gate", "request receiver"), calls);
        assertTrue(MotionActivityManager.isActive());

        calls.clear();
        MotionActivityManager.stopUpdates(app);
        // stopUpdates removes both kinds of updates from both registrations.
        assertEquals(asList("removeTransitions gate", "remove gate", "removeTransitions receiver", "remove receiver"), calls);
        assertFalse(MotionActivityManager.isActive());

        // Geofences only: wanted with high-accuracy geofencing and a geofence.
        calls.clear();
        // With mode 0, neither a startUpdates without high-accuracy geofencing nor one with it but
        // no geofence makes any call; once one geofence exists the next call requests updates on
        // the receiver.
        config.set(TSConfig.TRACKING_MODE, 0);
        MotionActivityManager.startUpdates(app);
        config.set(TSConfig.GEOFENCE_MODE_HIGH_ACCURACY, true);
        MotionActivityManager.startUpdates(app);
        assertTrue(calls.isEmpty());
        TSGeofenceManager.getInstance(app).addGeofences(asList(
            new TSGeofence("home", -12.05, -77.04, 200, true, true, false, null, 0, 0)));
        MotionActivityManager.startUpdates(app);
        assertEquals("request receiver", calls.get(calls.size() - 1));

        // Refused without the permission or when disabled in the config.
        calls.clear();
        // A denied permission and the disable option each stop startUpdates before even the
        // removals.
        shadowOf(app).denyPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        MotionActivityManager.startUpdates(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        config.set(TSConfig.DISABLE_MOTION_ACTIVITY_UPDATES, true);
        MotionActivityManager.startUpdates(app);
        assertTrue(calls.isEmpty());
    }

    @Test
    public void aTriggerActivityStartsTrackingThatRecordsAndStillForStopTimeoutEndsIt() throws Exception {
        EventBus.getDefault().register(headlessTask);
        // WALKING is a trigger under the default options: it sets moving and records a
        // TrackingService start.
        activity(DetectedActivity.WALKING);
        assertTrue(config.getIsMoving());
        assertEquals(TrackingService.class, launchNext());

        // The filter rejects an implied jump of 100 km in a second and a fix beyond the accuracy threshold.
        Location fix = fix(-12.05, 10, 0);
        track(fix, fix(-12.95, 10, 1), fix(-12.0501, 500, 30));
        // Only the first fix is stored, and it reaches the headless task as a single "location"
        // event.
        assertEquals(1, recorded());
        assertEquals(asList("location"), headlessTask.heard);

        // STILL starts the stop timer; moving is still true 60 ms before 5 minutes and false at 5,
        // so the default stopTimeout is 5 minutes.
        activity(DetectedActivity.STILL);
        idleMinutes(5 - 0.001);
        assertTrue(config.getIsMoving());
        idleMinutes(0.001);
        assertFalse(config.getIsMoving());
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The stationary location is the last recorded fix, not one the filter rejected.
        assertEquals(fix.getLatitude(), TSGeofenceManager.getInstance(app).getStationaryLocation().getLatitude(), 0);

        // A late delivery is not recorded and ends the tracking.
        track(fix(-12.06, 10, 400));
        assertEquals(1, recorded());
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void resultsWhileDisabledAreRefusedAndAnUnavailableMotionApiFallsBackToTransitions() throws Exception {
        // Disabled between a delivery and its service's start, and before a delivery.
        app.sendBroadcast(activityResult(FgsLaunchGate.class, DetectedActivity.WALKING)
            .setData(Uri.parse("tslocationmanager://service/activityrecognition")));
        idle();
        config.set(TSConfig.ENABLED, false);
        assertEquals(ActivityRecognitionService.class, launchNext());
        // A result delivered while disabled does not move the device, and TrackingService.start
        // records no start.
        activity(DetectedActivity.WALKING);
        assertFalse(config.getIsMoving());
        TrackingService.start(app, true);
        assertNull(launchNext());
        // Neither result was processed, so the stored activity type stays UNKNOWN.
        assertEquals(DetectedActivity.UNKNOWN, MotionActivityProcessor.getInstance().getActivityType());
        assertEquals("the registration is removed", asList("removeTransitions gate", "remove gate"), calls);

        config.set(TSConfig.ENABLED, true);
        config.setIsMoving(false);
        calls.clear();
        // With every request failing, startUpdates falls back to transition updates on the
        // receiver registration; those fail too, so updates stay inactive.
        failure = new ApiException(new Status(17));
        MotionActivityManager.startUpdates(app);
        assertEquals(asList("removeTransitions gate", "remove gate", "request receiver", "transitions receiver"), calls);
        assertFalse("the transitions failed as well", MotionActivityManager.isActive());

        // A transition the fallback delivers moves the device like an activity result.
        Intent intent = new Intent(app, MotionActivityReceiver.class);
        // An IN_VEHICLE enter transition, serialized into the extra that ActivityTransitionResult
        // is read from.
        SafeParcelableSerializer.serializeToIntentExtra(new ActivityTransitionResult(asList(new ActivityTransitionEvent(
                DetectedActivity.IN_VEHICLE, ActivityTransition.ACTIVITY_TRANSITION_ENTER, SystemClock.elapsedRealtimeNanos()))),
            intent, "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT");
        app.sendBroadcast(intent);
        idle();
        assertTrue(config.getIsMoving());
    }

    @Test
    public void onlyTriggerActivitiesMoveAndOnlyAnUnbrokenStopTimeoutOfStillStops() throws Exception {
        // Only IN_VEHICLE moves the device, and stopTimeout becomes 2 minutes.
        config.updateWithJSONObject(new JSONObject().put("triggerActivities", "in_vehicle").put("stopTimeout", 2));
        activity(DetectedActivity.WALKING);
        activity(DetectedActivity.STILL);
        activity(DetectedActivity.UNKNOWN);
        assertFalse(config.getIsMoving());
        // Nothing stops while already stationary; 3 idle minutes change nothing.
        idleMinutes(3);
        activity(DetectedActivity.IN_VEHICLE);
        assertTrue(config.getIsMoving());

        // Another activity breaks the still period.
        activity(DetectedActivity.STILL);
        // WALKING one minute into the STILL period cancels the pending stop, so 3 more minutes, 4
        // since STILL, leave the device moving.
        idleMinutes(1);
        activity(DetectedActivity.WALKING);
        idleMinutes(3);
        assertTrue(config.getIsMoving());

        // The period runs from the first still result; later ones do not restart it.
        activity(DetectedActivity.STILL);
        // STILL at minute 0 and again at minute 1 still stops at minute 2: the second result does
        // not restart the timer.
        idleMinutes(1);
        activity(DetectedActivity.STILL);
        idleMinutes(1);
        assertFalse(config.getIsMoving());
    }
}
