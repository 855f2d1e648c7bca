/*
 * Runs the geofencing path end to end under Robolectric. `Platform` replaces the device's
 * geofencing client through `GeofencingClientProxy.sApiForTest`: it records the geofences added
 * and the ids removed, and acknowledges each add at once. Transitions are sent by building Play
 * services' intent extras and firing the app's PendingIntents; the service starts this records are
 * then created and run by `launchStarted`. Fixes are placed a given number of metres north of a
 * fixed centre and `north()` maps them back, so the `heard` transcript reads positions in metres.
 * The last tests call GeofenceTriggerGate and StationaryExitGuard directly.
 */
package com.dorbefen.locationmanager.geofence;

import static com.dorbefen.locationmanager.geofence.GeofenceTriggerGate.Verdict.*;
import static com.dorbefen.locationmanager.geofence.TSGeofence.EntryState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.location.Location;
import android.os.*;
import android.provider.Settings;

import androidx.work.WorkManager;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.core.*;
import com.dorbefen.locationmanager.event.*;
import com.dorbefen.locationmanager.lifecycle.LifecycleManager;
import com.dorbefen.locationmanager.location.*;
import com.dorbefen.locationmanager.service.*;
import com.dorbefen.locationmanager.util.TSEventBus;
import com.dorbefen.locationmanager.workers.LocationRequestJob;
import com.google.android.gms.location.*;
import com.google.android.gms.tasks.*;

import java.time.Duration;
import java.util.*;

import org.greenrobot.eventbus.EventBus;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class GeofencingTest {

    /**
     * M_PER_DEG converts metres north to degrees of latitude in `fix` and converts back in
     * `north`.
     */
    static final double LAT = -12.05, LNG = -77.04, M_PER_DEG = 110_600;
    static final int ENTER = Geofence.GEOFENCE_TRANSITION_ENTER, EXIT = Geofence.GEOFENCE_TRANSITION_EXIT;
    /**
     * Request id of the region the stationary monitor registers.
     */
    static final String STATIONARY = StationaryGeofenceMonitor.GEOFENCE_MANAGER_REQUEST_ID;

    /** The device's geofencing client: records what the app registers and removes. */
    static class Platform implements GeofencingClientProxy.Api {
        final List<Geofence> added = new ArrayList<>();
        final List<String> removed = new ArrayList<>();
        PendingIntent intent;

        /**
         * Success is reported synchronously, so registration has finished by the time `add`
         * returns.
         */
        public void addGeofences(GeofencingRequest r, PendingIntent pi, OnSuccessListener<Void> ok, OnFailureListener no) {
            added.addAll(r.getGeofences());
            intent = pi;
            ok.onSuccess(null);
        }

        /**
         * Records the ids only and calls neither callback.
         */
        public void removeGeofences(List<String> ids, OnSuccessListener<Void> ok, OnFailureListener no) {
            removed.addAll(ids);
        }

        public void removeGeofences(PendingIntent pi) {
        }

        /**
         * Ids of every geofence added so far, in the order they were registered.
         */
        List<String> ids() {
            List<String> ids = new ArrayList<>();
            for (Geofence g : added) ids.add(g.getRequestId());
            return ids;
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    final Platform platform = new Platform();
    final List<String> heard = new ArrayList<>();
    /**
     * Added to each fix's elapsed realtime, so fixes built in the same millisecond still differ.
     */
    long nanos;

    @Before
    public void setUp() {
        // Set before any manager is built, so all of them use the fake client.
        GeofencingClientProxy.sApiForTest = platform;
        BackgroundGeolocation.getInstance(app);
        EventManager events = EventManager.getInstance(app);
        // An alive activity plus `ready()` makes events reach these listeners directly.
        Robolectric.buildActivity(Activity.class).setup();
        // Entries look like "geofence:home:ENTER@20".
        events.addListener("geofence", (GeofenceEvent e) -> heard.add("geofence:" + e.geofence.identifier
                + (e.transition == ENTER ? ":ENTER@" : ":EXIT@") + north(e.locationEvent.getLocation())));
        // Filtered triggers are reported as "reason:id", for example
        // "geofence-duplicate-enter:home".
        events.addListener("locationfilter", (LocationFilterEvent e) -> heard.add(e.reason + ":" + e.geofence.identifier));
        events.addListener("motionchange", (MotionChangeEvent e) -> heard.add("motionchange@" + north(e.locationEvent.getLocation())));
        events.ready();
        idle();
    }

    @After
    public void tearDown() {
        GeofencingClientProxy.sApiForTest = null;
        LocationRequestJob.sFetcherForTest = null;
        EventBus.getDefault().unregister(BackgroundGeolocation.instance);
        // EventManager.instance is used without a null check; `setUp` always creates it.
        TSEventBus.get().off(FgsLaunchGate.EVENT_DELIVERY_PAUSE, EventManager.instance.pauseSubscription);
        TSEventBus.get().off(FgsLaunchGate.EVENT_DELIVERY_RESUME, EventManager.instance.resumeSubscription);
        FgsLaunchGate.resetForTests();
        if (SQLiteLocationStore.instance != null) SQLiteLocationStore.instance.close();
        if (LocationHistoryDAO.instance != null) LocationHistoryDAO.instance.dbHelper.close();
        if (GeofenceStore.instance != null) GeofenceStore.instance.dbHelper.close();
        BootDetector.clearState(app);
        Odometer.resetInstance();
        BackgroundGeolocation.instance = null;
        EventManager.instance = null;
        LifecycleManager.instance = null;
        SQLiteLocationStore.instance = null;
        LocationHistoryDAO.instance = null;
        GeofenceStore.instance = null;
        LocationDispatcher.instance = null;
        TSGeofenceManager.instance = null;
        TSLocationManager.instance = null;
        TSConfig.instance = null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static long north(Location l) {
        // Example: a latitude of LAT + 300 / 110600 maps back to 300; rounding removes the
        // floating-point error.
        return Math.round((l.getLatitude() - LAT) * M_PER_DEG);
    }

    Location fix(double north, long ageMs) {
        return fix(north, 10, ageMs);
    }

    /** A fix {@code north} metres north of the centre, {@code ageMs} old. */
    Location fix(double north, float accuracy, long ageMs) {
        Location l = new Location("fused");
        l.setLatitude(LAT + north / M_PER_DEG);
        l.setLongitude(LNG);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis() - ageMs);
        // Elapsed realtime follows the wall-clock time of the fix, plus the counter.
        l.setElapsedRealtimeNanos(l.getTime() * 1_000_000L + nanos++);
        return l;
    }

    /** A 100 m circle (500 m around a polygon) whose state was set {@code ageS} seconds ago. */
    static TSGeofence fence(String id, List<double[]> vertices, TSGeofence.EntryState state, long ageS) {
        // The last argument is 0 when `ageS` is 0; otherwise it is the epoch seconds `ageS` ago,
        // so 600 means ten minutes ago.
        return new TSGeofence(id, LAT, LNG, vertices == null ? 100 : 500, true, true, false, vertices, state.value,
                ageS == 0 ? 0 : System.currentTimeMillis() / 1000.0 - ageS);
    }

    void add(TSGeofence... geofences) {
        TSGeofenceManager.getInstance(app).addGeofences(List.of(geofences));
    }

    TSGeofence.EntryState state(String id) {
        return TSGeofence.EntryState.fromInt(GeofenceStore.getInstance(app).getGeofence(id).entryState);
    }

    /** Play services' geofencing event, as its intent extras carry it. */
    static Intent event(int transition, Location trigger, String... ids) {
        // Each geofence is parcelled and marshalled to bytes, the form the list extra carries.
        ArrayList<byte[]> list = new ArrayList<>();
        for (String id : ids) {
            Parcelable g = (Parcelable) new Geofence.Builder().setRequestId(id).setCircularRegion(LAT, LNG, 100)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(transition).build();
            Parcel p = Parcel.obtain();
            g.writeToParcel(p, 0);
            list.add(p.marshall());
            p.recycle();
        }
        return new Intent().putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", list)
                .putExtra("com.google.android.location.intent.extra.triggering_location", trigger);
    }

    void send(PendingIntent pi, Intent fillIn) throws Exception {
        pi.send(app, 0, fillIn);
        // Idling lets the receiver and the work it posts run before the test checks anything.
        idle();
    }

    void deliver(int transition, Location trigger, String... ids) throws Exception {
        send(GeofencingReceiver.getPendingIntent(app), event(transition, trigger, ids));
    }

    /** The platform's part of the service start FgsLaunchGate recorded. */
    void launchStarted(Class<? extends Service> service) {
        // Takes the next recorded start and checks it targets `service`; Robolectric does not run
        // it, so the service is built and started here.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), started.getComponent().getClassName());
        Robolectric.buildService(service, started).create().startCommand(0, 1);
        idle();
    }

    void stationaryExit(Location trigger) throws Exception {
        // The stationary region's exit arrives on its own PendingIntent and is then handled by
        // GeofencingService.
        send(StationaryGeofenceMonitor.getPendingIntent(app), event(EXIT, trigger, STATIONARY));
        launchStarted(GeofencingService.class);
    }

    void sample(Location location) throws Exception {
        // A sample reaches the polygon sampler as a LocationResult extra and is handled by
        // PolygonGeofencingService.
        send(TSGeofenceManager.getSamplingPendingIntent(app), new Intent().putExtra(
                "com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(List.of(location))));
        launchStarted(PolygonGeofencingService.class);
    }

    /** Runs the main looper until the location request's job has ended (its callback decided). */
    void awaitRequestJob() throws Exception {
        // The job's unique work name is derived from the manager's current request id.
        String work = LocationRequestJob.uniqueName(TSLocationManager.getInstance(app).nextRequestId.get());
        long end = System.currentTimeMillis() + 20_000;
        // Each pass advances the main looper by 500 ms and sleeps briefly so WorkManager's threads
        // can progress, with a 20 s wall-clock limit.
        while (!WorkManager.getInstance(app).getWorkInfosForUniqueWork(work).get().get(0).getState().isFinished()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(10);
        }
        idle();
    }

    @Test
    public void addedGeofencesAreRegisteredAndTheirEnterAndExitFireRecordAndStore() throws Exception {
        add(fence("home", null, OUTSIDE, 0));
        assertEquals(List.of("home"), platform.ids());
        assertEquals(GeofencingReceiver.getPendingIntent(app), platform.intent);

        // The ENTER trigger is two minutes old, and the fence's stored state becomes INSIDE.
        deliver(ENTER, fix(20, 120_000), "home");
        assertEquals(INSIDE, state("home"));
        deliver(EXIT, fix(300, 0), "home");
        assertEquals(OUTSIDE, state("home"));

        assertEquals(List.of("geofence:home:ENTER@20", "geofence:home:EXIT@300"), heard);
        // One stored record per transition, and the last good location is the EXIT trigger at 300
        // m.
        assertEquals(2, SQLiteLocationStore.getInstance(app).count());
        assertEquals(300, north(TSLocationManager.getInstance(app).getLastGoodLocationNow()));
    }

    @Test
    public void duplicateEnterAndNeverEnteredExitAreFilteredAndUnknownIdsRemoved() throws Exception {
        add(fence("home", null, OUTSIDE, 0));
        // EXIT of a fence never entered is filtered as spurious; the first ENTER fires; the
        // repeated ENTER is a duplicate; the unknown id "ghost" fires nothing and is removed from
        // the platform.
        deliver(EXIT, fix(300, 0), "home");
        deliver(ENTER, fix(20, 0), "home");
        deliver(ENTER, fix(20, 0), "home");
        deliver(ENTER, fix(20, 0), "ghost");

        assertEquals(List.of("geofence-spurious-exit:home", "geofence:home:ENTER@20", "geofence-duplicate-enter:home"), heard);
        assertEquals(List.of("ghost"), platform.removed);
    }

    @Test
    public void anUntrustedExitWaitsPendingForAFreshFixThatDecidesIt() throws Exception {
        add(fence("home", null, OUTSIDE, 0));
        // The same fence runs through three outcomes of the confirming fix: accurate (10 m),
        // inaccurate (300 m) and none at all.
        for (String confirm : new String[] {"trusted", "untrusted", "none"}) {
            deliver(ENTER, fix(20, 120_000), "home");
            LocationRequestJob.sFetcherForTest = (ctx, request, token) -> Tasks.forResult(
                    confirm.equals("none") ? null : fix(300, confirm.equals("trusted") ? 10f : 300f, 0));
            heard.clear();
            // The trigger's 300 m accuracy defers the exit, leaving the fence PENDING_EXIT while a
            // fresh fix is requested.
            deliver(EXIT, fix(300, 300, 0), "home");
            assertEquals(PENDING_EXIT, state("home"));
            awaitRequestJob();
            boolean fired = confirm.equals("trusted");
            // Only the accurate confirmation fires the EXIT; otherwise nothing is emitted and the
            // fence stays PENDING_EXIT.
            assertEquals(confirm, fired ? List.of("geofence:home:EXIT@300") : List.of(), heard);
            assertEquals(fired ? OUTSIDE : PENDING_EXIT, state("home"));
        }
    }

    @Test
    public void aPolygonIsMonitoredBetweenItsCirclesEnterAndExit() throws Exception {
        // d degrees is about 199 m, so the square reaches roughly 199 m north of the centre: 50 m
        // lies inside it and 400 m outside, both within the 500 m circle.
        double d = 0.0018;
        add(fence("park", List.of(new double[] {LAT - d, LNG - d}, new double[] {LAT - d, LNG + d},
                new double[] {LAT + d, LNG + d}, new double[] {LAT + d, LNG - d}), OUTSIDE, 0));
        // Entering the circle only starts polygon monitoring; the ENTER heard later comes from the
        // first sample inside the square.
        deliver(ENTER, fix(0, 120_000), "park");
        assertEquals(List.of("park"), List.copyOf(TSGeofenceManager.getInstance(app).polygons.keySet()));

        sample(fix(50, 60_000));
        // A sample outside the square but inside the circle gives the polygon's EXIT at 400.
        sample(fix(400, 30_000));
        deliver(EXIT, fix(600, 0), "park");
        // The circle's EXIT ends polygon monitoring, so the later sample at 50 m is not reported.
        assertTrue(TSGeofenceManager.getInstance(app).polygons.isEmpty());
        sample(fix(50, 0));

        assertEquals(List.of("geofence:park:ENTER@50", "geofence:park:EXIT@400"), heard);
    }

    @Test
    public void theStationaryRegionIsArmedWhenStationaryAndItsExitResumesOrIsIgnored() throws Exception {
        TSConfig config = TSConfig.getInstance(app);
        config.set(TSConfig.ENABLED, true);
        config.setIsMoving(true);
        // Dispatching a fix at the centre while moving gives the stationary region its location.
        LocationDispatcher.getInstance(app).dispatch(new TSLocation(app, 1, fix(0, 0)), true);
        boolean[] done = {false};
        TSGeofenceManager.changePace(app, false, () -> done[0] = true);
        // The callback has already run when `changePace` returns.
        assertTrue(done[0]);
        assertFalse(config.getIsMoving());
        assertEquals(List.of(STATIONARY), platform.ids());
        // A 25 m region at the centre that watches EXIT only.
        assertEquals(25f, platform.added.get(0).getRadius(), 0f);
        assertEquals(EXIT, platform.added.get(0).getTransitionTypes());

        // Spurious (the trigger may still be inside): armed again where it was.
        stationaryExit(fix(10, 0));
        // A 10 m trigger with 10 m accuracy may still lie inside, so the region is registered
        // again at 0 m.
        assertEquals(0, Math.round((platform.added.get(1).getLatitude() - LAT) * M_PER_DEG));

        // Geofence-only mode: a motionchange, and a new region around the trigger.
        config.set(TSConfig.TRACKING_MODE, 0);
        stationaryExit(fix(200, 0));
        assertEquals(List.of("motionchange@200"), heard);
        // The third region is centred on the 200 m trigger.
        assertEquals(200, Math.round((platform.added.get(2).getLatitude() - LAT) * M_PER_DEG));

        // Location tracking mode: tracking starts, no motionchange, no new region.
        config.set(TSConfig.TRACKING_MODE, 1);
        assertFalse(trackingStarted());
        stationaryExit(fix(400, 0));
        assertTrue(trackingStarted());
        // Still only the earlier motionchange entry and three regions: in this mode the exit
        // starts tracking instead.
        assertEquals(1, heard.size());
        assertEquals(3, platform.added.size());

        // The exit leaves the device moving: the fused fixes are emitted and stored.
        EventManager.getInstance(app).addListener("location", (LocationEvent e) -> heard.add("location@" + north(e.getLocation())));
        int stored = SQLiteLocationStore.getInstance(app).count();
        // Runs the TrackingService start recorded by the exit; the location result sent next
        // records another start, run by the following call.
        launchStarted(TrackingService.class);
        send(TrackingService.getPendingIntent(app), new Intent().putExtra(
                "com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(List.of(fix(450, 0)))));
        launchStarted(TrackingService.class);
        assertEquals(List.of("motionchange@200", "location@450"), heard);
        // The fused fix at 450 m is both emitted and stored.
        assertEquals(stored + 1, SQLiteLocationStore.getInstance(app).count());
    }

    private boolean trackingStarted() {
        // Scans every start recorded so far, so the queue that `launchStarted` reads is left
        // untouched.
        return shadowOf(app).getAllStartedServices().stream()
                .anyMatch(i -> TrackingService.class.getName().equals(i.getComponent().getClassName()));
    }

    @Test
    public void errorCode1000ReRegistersTheGeofences() throws Exception {
        add(fence("home", null, OUTSIDE, 0), fence("work", null, OUTSIDE, 0));
        // Cleared so that only what the error code triggers is counted.
        platform.added.clear();
        send(GeofencingReceiver.getPendingIntent(app), new Intent().putExtra("gms_error_code", 1000));
        assertEquals(List.of("home", "work"), platform.ids());
    }

    @Test
    public void theFirstStartAfterARebootReRegistersTheStoredGeofencesOnce() {
        add(fence("home", null, OUTSIDE, 0));
        // Each entry is "boot count:ids the start registers": count 4 registers none, a change to
        // 5 registers home, and 5 again registers nothing.
        for (String start : new String[] {"4:[]", "5:[home]", "5:[]"}) {
            platform.added.clear();
            // The entry's first character, read as a digit, becomes the device boot count.
            Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, start.charAt(0) - '0');
            BackgroundGeolocation.instance = null;
            // Drops the cached count so the new value is read when the adapter is built again.
            BootDetector.resetCachedBootCount();
            BackgroundGeolocation.getInstance(app);
            assertEquals(start, start.substring(2), platform.ids().toString());
        }
    }

    GeofenceTriggerGate.Verdict judge(int transition, Location trigger, Location last, TSGeofence g,
                                      boolean moving, Location... path) {
        // A gate with default options and the config's geofence settings; the path fixes are
        // passed as a list.
        return new GeofenceTriggerGate(new GeofenceTriggerGate.Options(), TSConfig.getInstance(app).geo())
                .interrogate(transition, trigger, last, g, moving, List.of(path)).verdict;
    }

    @Test
    public void triggerGateRules() {
        // `outside` has no state time; `inside` was entered 600 s ago.
        TSGeofence outside = fence("g", null, OUTSIDE, 0), inside = fence("g", null, INSIDE, 600);
        Location before = fix(20, 120_000);

        // A second ENTER of a circle already INSIDE is a duplicate.
        assertEquals(IGNORE_DUPLICATE_ENTER, judge(ENTER, fix(20, 0), before, inside, false));
        assertEquals("a polygon's circle is entered again", TRUST_TRIGGER,
                judge(ENTER, fix(20, 0), before, fence("p", List.of(new double[2]), INSIDE, 600), false));

        // EXIT of a circle never entered: ignored while stationary; while moving, path evidence.
        assertEquals(IGNORE_SPURIOUS_EXIT_NEVER_ENTERED, judge(EXIT, fix(250, 0), null, outside, false));
        // The path fix at 50 m was inside, so both transitions were missed and are reported as a
        // pair.
        assertEquals(MISSED_TRANSIT_PAIR, judge(EXIT, fix(250, 0), null, outside, true, fix(50, 60_000)));
        // A path from −250 m to 250 m crossed the circle, so only the EXIT was missed.
        assertEquals(MISSED_TRANSIT_EXIT, judge(EXIT, fix(250, 0), null, outside, true, fix(-250, 60_000)));
        // Path and trigger both lie north of the circle, so no crossing is shown.
        assertEquals(IGNORE_SPURIOUS_EXIT_NEVER_ENTERED, judge(EXIT, fix(250, 0), null, outside, true, fix(400, 60_000)));
        assertEquals("too far for a transit", IGNORE_SPURIOUS_EXIT_NEVER_ENTERED,
                judge(EXIT, fix(1000, 0), null, outside, true, fix(50, 60_000)));

        // EXIT from inside: deferred when wildly outside, of awful accuracy or an implied jump.
        assertEquals(TRUST_TRIGGER, judge(EXIT, fix(300, 0), before, inside, false));
        assertEquals(DEFER_CONFIRM_LOCATION, judge(EXIT, fix(1000, 0), null, inside, false));
        assertEquals(DEFER_CONFIRM_LOCATION, judge(EXIT, fix(300, 250, 0), before, inside, false));
        // From 20 m one second earlier to 300 m now implies a jump of about 280 m in a second.
        assertEquals(DEFER_CONFIRM_LOCATION, judge(EXIT, fix(300, 0), fix(20, 1_000), inside, false));

        // A PENDING_EXIT older than the timeout counts as OUTSIDE, and is stored so when seen.
        TSGeofence fresh = fence("fresh", null, PENDING_EXIT, 100), stale = fence("stale", null, PENDING_EXIT, 700);
        assertEquals(TRUST_TRIGGER, judge(EXIT, fix(300, 0), before, fresh, false));
        // The 100 s and 700 s results place the timeout somewhere between them.
        assertEquals(IGNORE_SPURIOUS_EXIT_NEVER_ENTERED, judge(EXIT, fix(300, 0), before, stale, false));
        GeofenceStore store = GeofenceStore.getInstance(app);
        store.add(List.of(fresh, stale));
        // Only the stale fence is rewritten, as the stored states checked below show.
        fresh.normalizePendingExitIfStale(store, "test");
        stale.normalizePendingExitIfStale(store, "test");
        assertEquals(PENDING_EXIT, state("fresh"));
        assertEquals(OUTSIDE, state("stale"));
    }

    @Test
    public void stationaryExitGuardRules() {
        TSConfig config = TSConfig.getInstance(app);
        Location center = fix(0, 0);
        // Without both a centre and a trigger, no exit is judged spurious.
        assertFalse("nothing to judge by", StationaryExitGuard.evaluate(config, null, fix(100, 0)).spurious);
        assertFalse(StationaryExitGuard.evaluate(config, center, null).spurious);

        StationaryExitGuard.Verdict v = StationaryExitGuard.evaluate(config, center, fix(30, 0));
        assertTrue(v.spurious && v.stillPossiblyInside && !v.poorAccuracy);
        // 30 m out with 10 m accuracy leaves at least 30 − 10 = 20 m from the centre, and the
        // trigger may still be inside.
        assertEquals(20f, v.minPossibleDistance, 0.5f);
        // At 60 m, at least 50 m away, the exit is not spurious.
        assertFalse(StationaryExitGuard.evaluate(config, center, fix(60, 0)).spurious);
        v = StationaryExitGuard.evaluate(config, center, fix(500, 250, 0));
        // 500 m with 250 m accuracy is judged spurious for its accuracy, not because it may still
        // be inside.
        assertTrue(v.spurious && v.poorAccuracy && !v.stillPossiblyInside);
    }
}
