/*
 * Tests TSEventBus: on registers a listener for a name and returns the id that off takes, and emit
 * calls that name's listeners before it returns, in the order they were added. One listener
 * throwing does not stop the others. Each test turns its own listeners off at the end.
 */
package com.dorbefen.locationmanager.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TSEventBusTest {

    @Test
    public void emitReachesTheNamedListenersAtOnceUntilTheyAreOff() {
        TSEventBus bus = TSEventBus.get();
        List<Object> heard = new ArrayList<>();
        String first = bus.on("test:a", heard::add);
        String second = bus.on("test:a", o -> heard.add("second:" + o));
        String other = bus.on("test:b", o -> heard.add("b"));

        bus.emit("test:a", 1);
        // Both "test:a" listeners heard 1, in the order they were added; the "test:b" one did not.
        assertEquals(List.of(1, "second:1"), heard);

        bus.off("test:a", first);
        // A null payload is passed on to the listener unchanged.
        bus.emit("test:a", null);
        assertEquals(List.of(1, "second:1", "second:null"), heard);

        bus.off("test:a", second);
        bus.off("test:b", other);
        bus.emit("test:a", 2);
        bus.emit("test:b", 2);
        // With every listener off, neither emit adds anything, so the three entries stay.
        assertEquals(3, heard.size());
    }

    @Test
    public void aThrowingListenerDoesNotStopTheOthers() {
        TSEventBus bus = TSEventBus.get();
        List<Object> heard = new ArrayList<>();
        String failing = bus.on("test:c", o -> { throw new IllegalStateException("boom"); });
        String after = bus.on("test:c", heard::add);

        // The first listener throws; the second still receives the payload.
        bus.emit("test:c", "payload");

        assertEquals(List.of("payload"), heard);
        bus.off("test:c", failing);
        bus.off("test:c", after);
    }
}
