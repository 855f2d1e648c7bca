/*
 * Tests how current-position requests are served by WorkManager jobs under Robolectric. The job's
 * fetch seam LocationRequestJob.sFetcherForTest is swapped for a lambda that pops canned fixes
 * from a deque and counts each fetch. Each test submits a request, then drives the main looper
 * through await or awaitWork until the request's unique work reaches a state. It then checks the
 * callback Answer, the fetch count and whether the manager still holds the request. The request id
 * is read from nextRequestId right after submitting and treated as the id of the request just
 * made.
 */
package com.dorbefen.locationmanager.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.location.Location;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.event.LocationEvent;
import com.dorbefen.locationmanager.event.SecurityExceptionEvent;
import com.dorbefen.locationmanager.service.FgsLaunchGate;
import com.dorbefen.locationmanager.service.LocationRequestService;
import com.dorbefen.locationmanager.workers.LocationRequestJob;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Tasks;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Location requests run by the app's WorkManager (initialised by TrackingApplication), with
 * LocationRequestJob.sFetcherForTest answering for the device.
 */
@RunWith(RobolectricTestRunner.class)
public class TSLocationManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Fixes still to be served, oldest first; poll gives null once it is empty, and the fetcher
     * returns that null as a result with no fix.
     */
    private final Deque<Location> fixes = new ArrayDeque<>();
    /**
     * Counts every fetch the job makes, so a test can tell how many samples were asked for before
     * the answer.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    /**
     * Bumped for each fix built, so separately built fixes never share an elapsed-realtime stamp.
     */
    private long nanos = 1_000_000L;

    /**
     * Records the last location or error and counts both kinds of call, so a test can assert
     * exactly one answer; the fields are volatile because the callback may run on a worker thread
     * while the test polls.
     */
    public static class Answer implements TSLocationCallback {
        volatile LocationEvent event;
        volatile Integer error;
        final AtomicInteger calls = new AtomicInteger();

        @Override
        public void onLocation(LocationEvent locationEvent) {
            event = locationEvent;
            calls.incrementAndGet();
        }

        @Override
        public void onError(Integer errorCode) {
            error = errorCode;
            calls.incrementAndGet();
        }
    }

    /**
     * Keeps the last SecurityExceptionEvent posted on the default EventBus.
     */
    public static class SecuritySubscriber {
        volatile SecurityExceptionEvent event;

        @Subscribe
        public void onEvent(SecurityExceptionEvent e) {
            event = e;
        }
    }

    /**
     * Runs before and after each test, clearing the fetch seam and both singletons, so each test
     * gets a fresh manager and config and no seam outlives its test.
     */
    @Before
    @After
    public void reset() {
        LocationRequestJob.sFetcherForTest = null;
        TSLocationManager.instance = null;
        TSConfig.instance = null;
    }

    private Location fix(float accuracy) {
        Location location = new Location("fused");
        location.setLatitude(-12.05);
        location.setLongitude(-77.04);
        location.setAccuracy(accuracy);
        // Wall-clock time of creation keeps the fix recent, which the maximumAge case at the end
        // relies on.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(nanos++);
        return location;
    }

    /** The device answers each fetch with the next fix, then with no fix. */
    private void serve(Location... locations) {
        fixes.addAll(Arrays.asList(locations));
        // Each call counts the fetch and hands out the next fix, or null when none is left; the
        // poll holds the deque's lock because the job calls from a WorkManager thread.
        LocationRequestJob.sFetcherForTest = (ctx, request, token) -> {
            fetches.incrementAndGet();
            synchronized (fixes) {
                return Tasks.forResult(fixes.poll());
            }
        };
    }

    /**
     * Builds a request through the TSGeofenceTriggerRequest builder with the given sample count,
     * desired accuracy and timeout, submits it, and returns the callback to watch.
     */
    private Answer request(int samples, double accuracy, int timeout) {
        Answer answer = new Answer();
        TSLocationManager.getInstance(context).getCurrentPosition(new TSGeofenceTriggerRequest.Builder(context)
                .setSamples(samples).setDesiredAccuracy(accuracy).setTimeout(timeout)
                .setCallback(answer).build());
        return answer;
    }

    /** Lets the main looper run (WorkManager starts the job there) until done; step advances the clock. */
    private static void await(BooleanSupplier done, Duration step) throws InterruptedException {
        // A 20 s real-time cap turns a request that never finishes into a "timed out" failure
        // rather than a hung test.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // A step of Duration.ZERO only runs tasks already due; a 500 ms step also moves
            // Robolectric's clock, which is how a request timeout comes to pass.
            shadowOf(Looper.getMainLooper()).idleFor(step);
            // WorkManager runs its work on background threads in real time, so the loop sleeps to
            // give them a turn.
            Thread.sleep(10);
        }
    }

    /**
     * get(0) assumes the job is already enqueued when this is called; an empty list throws here.
     */
    private WorkInfo.State workState(int requestId) throws Exception {
        return WorkManager.getInstance(context)
                .getWorkInfosForUniqueWork(LocationRequestJob.uniqueName(requestId)).get().get(0).getState();
    }

    private void awaitWork(int requestId, WorkInfo.State state, Duration step) throws Exception {
        await(() -> {
            try {
                return workState(requestId) == state;
            } catch (Exception e) {
                // BooleanSupplier cannot throw checked exceptions, so future failures are rethrown
                // as AssertionError and fail the test.
                throw new AssertionError(e);
            }
        }, step);
    }

    @Test
    public void requestCollectsItsSamplesAndAnswersWithTheBest() throws Exception {
        Location best = fix(20);
        // Accuracies 30, 20, 25 never reach the desired 10, so all three samples are fetched and
        // the 20 m fix, the smallest accuracy, wins; the 5 m fix stays unread, hence three
        // fetches.
        serve(fix(30), best, fix(25), fix(5));
        Answer answer = request(3, 10, 30);
        int id = TSLocationManager.getInstance(context).nextRequestId.get();

        awaitWork(id, WorkInfo.State.SUCCEEDED, Duration.ZERO);
        assertEquals(1, answer.calls.get());
        assertSame(best, answer.event.getLocation());
        assertEquals(3, fetches.get());
        // A finished request is expected to be dropped from the manager.
        assertNull(TSLocationManager.getInstance(context).getRequest(id));
    }

    @Test
    public void noFixBeforeTheTimeoutAnswersWithAnError() throws Exception {
        // No fixes: every fetch returns null, so only the timeout can end the request.
        serve();
        Answer answer = request(3, 10, 5);
        // 500 ms clock steps let the timeout elapse.
        await(() -> answer.calls.get() > 0, Duration.ofMillis(500));
        assertEquals(SingleLocationRequest.ERROR_TIMEOUT, (int) answer.error);
        assertNull(answer.event);
        // The job's next retry finds the request finished.
        awaitWork(TSLocationManager.getInstance(context).nextRequestId.get(), WorkInfo.State.SUCCEEDED, Duration.ofMillis(500));
    }

    @Test
    public void motionchangeRequestWhileDisabledIsRejected() throws Exception {
        serve(fix(5));
        Answer answer = new Answer();
        // Built directly rather than through the builder; the test expects the job to succeed and
        // finish the request without calling back at all.
        SingleLocationRequest request = new SingleLocationRequest(context, 1, 1, false, 0, 10, 0, answer);
        TSLocationManager.getInstance(context).getCurrentPosition(request);

        awaitWork(request.requestId, WorkInfo.State.SUCCEEDED, Duration.ZERO);
        assertTrue(request.isFinished());
        assertNull(TSLocationManager.getInstance(context).getRequest(request.requestId));
        assertEquals(0, answer.calls.get());
    }

    @Test
    public void unknownRequestIdIsIgnored() throws Exception {
        serve(fix(5));
        // Id 999 was never issued by the manager; the job is expected to succeed without fetching.
        LocationRequestJob.enqueue(context, 999);
        awaitWork(999, WorkInfo.State.SUCCEEDED, Duration.ZERO);
        assertEquals(0, fetches.get());
    }

    @Test
    public void securityExceptionPostsSecurityExceptionEvent() throws Exception {
        SecuritySubscriber subscriber = new SecuritySubscriber();
        EventBus.getDefault().register(subscriber);
        try {
            // Each fetch throws, as it would once location permission is withdrawn.
            LocationRequestJob.sFetcherForTest = (ctx, request, token) -> {
                throw new SecurityException("location permission revoked");
            };
            request(1, 10, 30);
            awaitWork(TSLocationManager.getInstance(context).nextRequestId.get(), WorkInfo.State.FAILED, Duration.ZERO);
            // The job is expected to fail and to post an event carrying the request's action.
            assertEquals(TSGeofenceTriggerRequest.ACTION, subscriber.event.getAction());
        } finally {
            // Unregistering in finally stops the default bus from keeping this subscriber into
            // later tests.
            EventBus.getDefault().unregister(subscriber);
        }
    }

    @Test
    public void locationsHandedToLocationRequestServiceReachThatRequest() throws Exception {
        // The job finds no fix, so the only location the request can get is the one delivered
        // below.
        serve();
        Answer answer = request(1, 10, 30);
        int id = TSLocationManager.getInstance(context).nextRequestId.get();
        Location delivered = fix(5);

        // A delivery shaped like Play services' own: the locationrequest path, the request id, and
        // a LocationResult under the Play services extra key.
        context.sendBroadcast(new Intent(context, FgsLaunchGate.class)
                .setData(Uri.parse("tslocationmanager://service/locationrequest"))
                .putExtra(LocationRequestService.EXTRA_REQUEST_ID, id)
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                        LocationResult.create(Collections.singletonList(delivered))));
        // Runs the receiver, which records a service start.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf((Application) context).getNextStartedService();
        // Robolectric only records started services, so the test creates and starts the service
        // from the recorded intent.
        Robolectric.buildService(LocationRequestService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, answer.calls.get());
        assertSame(delivered, answer.event.getLocation());
        // The gate's static state is not cleared by reset, so it is reset here.
        FgsLaunchGate.resetForTests();
    }

    @Test
    public void sampleAccuracyTimeoutAndCacheRules() throws Exception {
        TSLocationManager manager = TSLocationManager.getInstance(context);

        // The desired accuracy ends the request before its samples are in.
        Location accurate = fix(8);
        // The 8 m fix is the first within the desired 10 m, so the request ends after the second
        // fetch and the 3 m fix is left in the deque.
        serve(fix(30), accurate, fix(3));
        Answer early = request(3, 10, 30);
        await(() -> early.calls.get() > 0, Duration.ZERO);
        assertSame(accurate, early.event.getLocation());
        assertEquals(2, fetches.get());
        awaitWork(manager.nextRequestId.get(), WorkInfo.State.SUCCEEDED, Duration.ZERO);

        // At the timeout a request with samples answers with the best of them, not an error.
        fixes.clear();
        fetches.set(0);
        Location only = fix(40);
        // Two fixes then nulls; after the third fetch comes back empty the request is still open,
        // and only the timeout ends it, answering with 40 m, the better of 60 and 40.
        serve(fix(60), only);
        Answer timedOut = request(3, 10, 5);
        await(() -> fetches.get() >= 3, Duration.ZERO);
        assertEquals(0, timedOut.calls.get());
        await(() -> timedOut.calls.get() > 0, Duration.ofMillis(500));
        assertSame(only, timedOut.event.getLocation());
        awaitWork(manager.nextRequestId.get(), WorkInfo.State.SUCCEEDED, Duration.ofMillis(500));

        // The same fix twice means no new one is coming: the best collected answers.
        fixes.clear();
        Location repeated = fix(50);
        // The same Location object is served twice; the test expects an answer with it before a
        // third fetch is needed.
        serve(repeated, repeated);
        Answer same = request(3, 10, 30);
        await(() -> same.calls.get() > 0, Duration.ZERO);
        assertSame(repeated, same.event.getLocation());
        awaitWork(manager.nextRequestId.get(), WorkInfo.State.SUCCEEDED, Duration.ZERO);

        // A last good location within maximumAge answers without a job.
        fetches.set(0);
        Answer cached = new Answer();
        // Desired accuracy 60 and maximumAge 60 s: the 50 m fix from the case above is recent and
        // good enough, so the callback is expected to run inside this call.
        manager.getCurrentPosition(new TSGeofenceTriggerRequest.Builder(context)
                .setSamples(3).setDesiredAccuracy(60).setMaximumAge(60_000).setCallback(cached).build());
        assertEquals(1, cached.calls.get());
        assertEquals(50f, cached.event.getLocation().getAccuracy(), 0f);
        // No unique work exists under the current request id, so no job was enqueued.
        assertTrue(WorkManager.getInstance(context).getWorkInfosForUniqueWork(
                LocationRequestJob.uniqueName(manager.nextRequestId.get())).get().isEmpty());
    }
}
