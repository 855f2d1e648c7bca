/*
 * Checks how EventManager routes emitted events: to listeners registered in the app when an
 * activity is alive and `ready()` has been called, or to a headless task subscribed to
 * HeadlessEvent on greenrobot's bus when no activity is alive. Events emitted before the route is
 * known are buffered and released in order once it is, and a closed FgsLaunchGate holds delivery
 * until the gate opens again through the manager's pause and resume subscriptions on TSEventBus.
 * Listeners append "name:data" to `heard`, so assertions compare ordered transcripts. `tearDown`
 * runs both before and after each test to unregister bus subscribers, detach those subscriptions
 * and null every singleton involved.
 */
package com.dorbefen.locationmanager.event;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.lifecycle.LifecycleManager;
import com.dorbefen.locationmanager.service.FgsLaunchGate;
import com.dorbefen.locationmanager.util.TSEventBus;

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
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EventManagerTest {

    /** Stands for the app's headless task: it subscribes to HeadlessEvent on greenrobot's bus. */
    public static class HeadlessTask {
        /**
         * What this subscriber received, each as "eventName:payload".
         */
        public final List<String> heard = new ArrayList<>();

        /**
         * greenrobot calls this for every HeadlessEvent posted while the task is registered.
         */
        @Subscribe
        public void onHeadlessEvent(HeadlessEvent event) {
            heard.add(event.getEventName() + ":" + event.getPayload());
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object> heard = new ArrayList<>();
    private final HeadlessTask headlessTask = new HeadlessTask();

    /**
     * Running before each test as well clears anything a failed earlier test left behind.
     */
    @Before
    @After
    public void tearDown() {
        EventBus.getDefault().unregister(headlessTask);
        // The adapter instance is unregistered from the default bus before it is dropped, so an
        // old instance does not keep receiving posts in the next test.
        if (BackgroundGeolocation.instance != null) {
            EventBus.getDefault().unregister(BackgroundGeolocation.instance);
            BackgroundGeolocation.instance = null;
        }
        EventManager manager = EventManager.instance;
        if (manager != null) {
            // A dropped manager would otherwise still react to the gate's pause and resume events.
            TSEventBus.get().off(FgsLaunchGate.EVENT_DELIVERY_PAUSE, manager.pauseSubscription);
            TSEventBus.get().off(FgsLaunchGate.EVENT_DELIVERY_RESUME, manager.resumeSubscription);
        }
        EventManager.instance = null;
        LifecycleManager.instance = null;
        FgsLaunchGate.resetForTests();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The manager as the app has it, with one of the app's activities alive. */
    private EventManager foreground() {
        EventManager manager = EventManager.getInstance(app);
        Robolectric.buildActivity(Activity.class).setup();
        idle();
        for (String name : new String[] {"location", "motionchange", "geofence", "providerchange", "locationerror"}) {
            // Each listener writes "name:data", for example "location:a".
            manager.addListener(name, data -> heard.add(name + ":" + data));
        }
        return manager;
    }

    @Test
    public void foregroundListenersHearEventsOnlyAfterReadyBufferedFirstStickyCoalesced() {
        EventManager manager = foreground();
        // Reads the reason through the Kotlin event wrapper, so the entry becomes
        // "locationfilter:odometer".
        manager.addListener("locationfilter", (LocationFilterEvent data) ->
                heard.add("locationfilter:" + new com.dorbefen.locationmanager.kotlin.events.LocationFilterEvent(data).getReason()));

        manager.emit("location", "a");
        manager.emit("providerchange", "p1");
        manager.emit("motionchange", "m");
        manager.emit("providerchange", "p2");
        manager.emit("locationfilter", new LocationFilterEvent(new LocationEvent(null), "odometer", 80, 50));
        idle();
        // Before `ready()` nothing reaches the listeners, even after idling.
        assertEquals(List.of(), heard);

        // `ready()` releases the buffer once the main looper has run.
        manager.ready();
        idle();
        manager.emit("geofence", "g");
        // Buffered events come out in emit order, except that providerchange keeps the slot of its
        // first emit but only its last value: p1 is dropped, p2 is delivered. The geofence event
        // after `ready()` arrives without idling, so delivery is then synchronous.
        assertEquals(List.of("location:a", "providerchange:p2", "motionchange:m", "locationfilter:odometer",
                "geofence:g"), heard);
    }

    @Test
    public void headlessEventsReachTheHeadlessTask() {
        // No activity is built in this test, so the manager ends up headless.
        EventBus.getDefault().register(headlessTask);
        EventManager manager = EventManager.getInstance(app);
        manager.addListener("location", heard::add);

        // Emitted before the main looper confirmed headless: buffered, then drained headless.
        manager.emit("location", "a");
        // Idling lets the main looper settle on headless and drains "a" to the headless task.
        idle();
        // From here on emits reach the headless task at once, with no idle before the assertions.
        manager.emit("motionchange", "m");
        manager.emit("geofence", "g");
        manager.emit("locationfilter", "client only");

        // locationfilter is not forwarded to the headless task, and the in-app listener hears
        // nothing.
        assertEquals(List.of("location:a", "motionchange:m", "geofence:g"), headlessTask.heard);
        assertEquals(List.of(), heard);
    }

    @Test
    public void eventsWaitWhileTheLaunchGatePausesDelivery() {
        EventManager manager = foreground();
        manager.ready();
        idle();

        // Closing the gate pauses delivery: the emits below are queued.
        FgsLaunchGate.setServiceLaunchGateClosedForTests(true);
        manager.emit("location", "a");
        manager.emit("motionchange", "m");
        idle();
        assertEquals(List.of(), heard);

        FgsLaunchGate.setServiceLaunchGateClosedForTests(false);
        idle();
        // Reopening the gate releases the queue in emit order once the main looper runs.
        assertEquals(List.of("location:a", "motionchange:m"), heard);

        // The gate closes again while a drained batch is routed: its unrouted rest waits, not lost.
        FgsLaunchGate.setServiceLaunchGateClosedForTests(true);
        manager.emit("location", "b");
        manager.emit("motionchange", "n");
        // This listener runs after the foreground one, so "location:b" is recorded before it
        // closes the gate again and "motionchange:n" stays queued.
        manager.addListener("location", data -> FgsLaunchGate.setServiceLaunchGateClosedForTests(true));
        FgsLaunchGate.setServiceLaunchGateClosedForTests(false);
        idle();
        assertEquals(List.of("location:a", "motionchange:m", "location:b"), heard);
        FgsLaunchGate.setServiceLaunchGateClosedForTests(false);
        idle();
        assertEquals(List.of("location:a", "motionchange:m", "location:b", "motionchange:n"), heard);
    }

    @Test
    public void theLibrarysBusPostsReachListenersAsClientEvents() {
        // Creating the adapter subscribes it to greenrobot's default bus; its posts then reach
        // client listeners by event name.
        BackgroundGeolocation.getInstance(app);
        EventManager manager = foreground();
        manager.ready();
        idle();
        MotionChangeEvent motion = new MotionChangeEvent(new LocationEvent(null));
        GeofenceEvent geofence = new GeofenceEvent(1, null, new LocationEvent(null));

        EventBus.getDefault().post(motion);
        EventBus.getDefault().post(geofence);
        // A new instance (as after a dropped one) replaces the subscriber: still one delivery.
        BackgroundGeolocation.instance = null;
        BackgroundGeolocation.getInstance(app);
        // The locationerror listener receives the code the event was built with, 1, not the event
        // object.
        EventBus.getDefault().post(new SecurityExceptionEvent(new SecurityException("denied"), 1));

        // Exactly three entries: the replaced adapter instance did not add a second delivery.
        assertEquals(3, heard.size());
        assertEquals("motionchange:" + motion, heard.get(0));
        assertEquals("geofence:" + geofence, heard.get(1));
        assertEquals("locationerror:1", heard.get(2));
    }

    @Test
    public void aReadyBeforeAHeadlessPeriodNoLongerCountsAfterIt() {
        EventBus.getDefault().register(headlessTask);
        EventManager manager = EventManager.getInstance(app);
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        idle();
        manager.addListener("location", data -> heard.add("location:" + data));
        manager.ready();
        idle();

        // Destroying the only activity makes the app headless again.
        first.pause().stop().destroy();
        // A `ready()` with no activity alive does not count.
        manager.ready();
        manager.emit("location", "headless");
        // An activity is alive again, but "back" waits in the buffer: the `ready()` from before
        // the headless period no longer applies.
        Robolectric.buildActivity(Activity.class).setup();
        manager.emit("location", "back");
        idle();
        assertEquals(List.of("location:headless"), headlessTask.heard);
        assertEquals(List.of(), heard);

        // Only a fresh `ready()` releases "back".
        manager.ready();
        idle();
        assertEquals(List.of("location:back"), heard);
    }

    @Test
    public void aThrowingListenerDoesNotStopTheOthers() {
        EventManager manager = foreground();
        manager.ready();
        idle();
        // The exception stays inside this listener's call, and the listener after it still runs.
        manager.addListener("location", data -> {
            throw new IllegalStateException("boom");
        });
        // Kept in a variable so that the same reference can be passed to `removeListener`.
        EventManager.EventListener<Object> after = data -> heard.add("after:" + data);
        manager.addListener("location", after);

        manager.emit("location", "a");
        manager.removeListener("location", after);
        manager.emit("location", "b");

        // After removal, "b" reaches only the first location listener.
        assertEquals(List.of("location:a", "after:a", "location:b"), heard);
    }
}
