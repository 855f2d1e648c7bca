/*
 * Tests the coroutine-based DataStore from plain Java under Robolectric. Each suspend call is
 * wrapped in a lambda and run through runBlocking by await, so the tests read results
 * synchronously. Records go in as one-key maps {"n": i} and come back through all(limit, offset,
 * page, order). They are removed by destroy and destroyAll, or uploaded by sync to a stub HTTP
 * server that runs as a child JVM. tearDown kills that server and closes and nulls the static
 * singletons the store and tracking use, so each test starts from fresh shared state.
 */
package com.dorbefen.locationmanager.kotlin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.location.Location;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.core.LocationHistoryDAO;
import com.dorbefen.locationmanager.core.SQLiteLocationStore;
import com.dorbefen.locationmanager.location.SlcLocationProcessor;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {

    /**
     * JUnit builds a new instance for each test, so these fields are per test; static state is
     * cleared separately in tearDown.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final DataStore store = new DataStore(context);
    /**
     * Set only by startServer; it stays null in tests that make no HTTP calls.
     */
    private Process server;

    @After
    public void tearDown() {
        if (server != null) server.destroy();
        // Each database is closed before its reference is dropped, so no open handle carries over
        // into the next test.
        if (SQLiteLocationStore.instance != null) SQLiteLocationStore.instance.close();
        SQLiteLocationStore.instance = null;
        if (LocationHistoryDAO.instance != null) LocationHistoryDAO.instance.dbHelper.close();
        LocationHistoryDAO.instance = null;
        BackgroundGeolocation.instance = null;
        TSConfig.instance = null;
    }

    /**
     * runBlocking takes the lambda as the suspend block (scope, continuation); raw types are
     * needed because Java cannot name a suspend function type. The cast is unchecked, so a wrong T
     * only fails with a ClassCastException where the caller assigns the result.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> T await(Function2 block) throws InterruptedException {
        return (T) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, block);
    }

    /**
     * A limit, offset, page or order of 0 means no window and ascending order: all(0, 0, 0, 0)
     * returns every record oldest first.
     */
    private List<Map<String, Object>> all(int limit, int offset, int page, int order) throws Exception {
        return await((scope, cont) -> store.all(limit, offset, page, order, (kotlin.coroutines.Continuation) cont));
    }

    /**
     * Stores the map {"n": n} and returns the uuid the store generated for it.
     */
    private String insert(int n) throws Exception {
        return await((scope, cont) -> store.insert(Collections.singletonMap("n", n), (kotlin.coroutines.Continuation) cont));
    }

    private List<Map<String, Object>> sync() throws Exception {
        return await((scope, cont) -> store.sync((kotlin.coroutines.Continuation) cont));
    }

    /**
     * A record without the key contributes null, so the list always has one entry per record.
     */
    private List<Object> values(List<Map<String, Object>> records, String key) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> record : records) list.add(record.get(key));
        return list;
    }

    /**
     * Values run 0 to count-1 in insertion order, so each record's n equals its position; the
     * uuids come back in the same order.
     */
    private List<String> insertRange(int count) throws Exception {
        List<String> uuids = new ArrayList<>();
        for (int i = 0; i < count; i++) uuids.add(insert(i));
        return uuids;
    }

    private static int freePort() throws Exception {
        // Binding port 0 on loopback lets the OS choose an unused port; the socket closes at once
        // and only the number is returned.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** Starts stubs/SyncServer.java answering {@code status}; sets the url option to it. */
    private BufferedReader startServer(int status) throws Exception {
        int port = freePort();
        // The child runs the JVM this test runs on, launching the stub straight from its source
        // file with the port and status as arguments.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "stubs/SyncServer.java", String.valueOf(port), String.valueOf(status))
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Waiting for the "listening <port>" line means sync is never called before the stub has
        // bound its port; later lines carry the request bodies it received.
        assertEquals("listening " + port, out.readLine());
        setUrl("http://127.0.0.1:" + port + "/locations");
        return out;
    }

    private void setUrl(String url) throws Exception {
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("url", url));
    }

    @Test
    public void insertReturnsTheUuidAndCountCountsIt() throws Exception {
        // After a single insert the store holds exactly one record, carrying both the returned
        // uuid and the stored n.
        String uuid = insert(7);
        assertNotNull(uuid);
        assertEquals(1, store.getCount());
        Map<String, Object> record = all(0, 0, 0, 0).get(0);
        assertEquals(uuid, record.get("uuid"));
        assertEquals(7, record.get("n"));
    }

    @Test
    public void allReturnsTheRequestedWindowInTheRequestedOrder() throws Exception {
        insertRange(5);
        assertEquals(List.of(0, 1, 2, 3, 4), values(all(0, 0, 0, 0), "n"));
        assertEquals(List.of(4, 3, 2, 1, 0), values(all(0, 0, 0, DataStore.ORDER_DESC), "n"));
        // Offset 1 and limit 2 over 0..4 skip one record and take two: [1, 2].
        assertEquals(List.of(1, 2), values(all(2, 1, 0, DataStore.ORDER_ASC), "n"));
        // With no offset, page 1 with limit 2 starts at record 2 (page times limit), so pages
        // count from zero: [2, 3].
        assertEquals(List.of(2, 3), values(all(2, 0, 1, 0), "n"));
    }

    @Test
    public void queryWindowRules() throws Exception {
        insertRange(5);
        // An offset without a limit runs to the end; a page without a limit is no window.
        assertEquals(List.of(3, 4), values(all(0, 3, 0, 0), "n"));
        assertEquals(5, all(0, 0, 2, 0).size());
        // An offset wins over a page; the window applies after the order.
        assertEquals(List.of(1, 2), values(all(2, 1, 2, 0), "n"));
        // Descending gives 4,3,2,1,0; skipping one and taking two then gives [3, 2].
        assertEquals(List.of(3, 2), values(all(2, 1, 0, DataStore.ORDER_DESC), "n"));
        // A window past the end is empty.
        assertTrue(all(2, 5, 0, 0).isEmpty());
    }

    @Test
    public void destroyRemovesOneRecord() throws Exception {
        List<String> uuids = insertRange(3);
        // Removing the middle uuid leaves the other two in their original order.
        store.destroy(uuids.get(1));
        assertEquals(List.of(uuids.get(0), uuids.get(2)), values(all(0, 0, 0, 0), "uuid"));
    }

    @Test
    public void destroyAllAndDestroyAllAsyncRemoveEverything() throws Exception {
        insertRange(3);
        await((scope, cont) -> store.destroyAllAsync((kotlin.coroutines.Continuation) cont));
        assertEquals(0, store.getCount());

        insertRange(3);
        // destroyAll is not awaited, so the count is polled every 20 ms for up to 5 s before the
        // final check.
        store.destroyAll();
        long deadline = System.currentTimeMillis() + 5000;
        while (store.getCount() > 0 && System.currentTimeMillis() < deadline) Thread.sleep(20);
        assertEquals(0, store.getCount());
    }

    @Test
    public void syncPostsEveryRecordThenDeletesAndReturnsThem() throws Exception {
        List<String> uuids = insertRange(2);
        BufferedReader received = startServer(200);

        // With a server answering 200, sync returns the uploaded records in insertion order and
        // then deletes them.
        List<Map<String, Object>> synced = sync();

        assertEquals(uuids, values(synced, "uuid"));
        // The stub writes each request body as one line, so the POSTed JSON array is read back
        // here.
        JSONArray body = new JSONArray(received.readLine());
        assertEquals(2, body.length());
        assertEquals(uuids.get(0), body.getJSONObject(0).getString("uuid"));
        assertEquals(1, body.getJSONObject(1).getInt("n"));
        assertEquals(0, store.getCount());
    }

    @Test
    public void failedSyncKeepsTheRecordsAndFails() throws Exception {
        List<String> uuids = insertRange(2);
        // Server down, then a server answering 500: the call fails and nothing is deleted.
        setUrl("http://127.0.0.1:" + freePort() + "/locations");
        assertSyncFails();
        BufferedReader received = startServer(500);
        assertSyncFails();
        // Under a 500 the body with both records still reached the server, yet the store keeps
        // them.
        assertEquals(2, new JSONArray(received.readLine()).length());
        assertEquals(2, store.getCount());
        // Destroyed by hand because the next startServer overwrites the field, and tearDown would
        // then kill only the new process.
        server.destroy();

        // The kept records are no longer held by the failed sync: the next one uploads them.
        startServer(200);
        assertEquals(uuids, values(sync(), "uuid"));
        assertEquals(0, store.getCount());
    }

    private void assertSyncFails() throws Exception {
        try {
            sync();
            // fail throws an AssertionError, which is not a RuntimeException, so it is not
            // swallowed by the catch below.
            fail("sync should fail");
        } catch (RuntimeException expected) {
            // The actual message is passed as the assertion text, so a mismatch shows what sync
            // threw.
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("sync failed"));
        }
    }

    @Test
    public void locationsRecordedByTrackingAppearInAll() throws Exception {
        Location location = new Location("fused");
        location.setLatitude(-12.05);
        location.setLongitude(-77.04);
        location.setAccuracy(8f);
        location.setTime(System.currentTimeMillis());

        // The same fix goes through both overloads; the second call, with the extra 0, is the one
        // recorded as the "motionchange" event.
        SlcLocationProcessor.process(context, location);
        SlcLocationProcessor.process(context, location, 0);

        List<Map<String, Object>> records = all(0, 0, 0, 0);
        // Records come back oldest first, so the plain "location" precedes the "motionchange".
        assertEquals(List.of("location", "motionchange"), values(records, "event"));
        Map<?, ?> coords = (Map<?, ?>) records.get(0).get("coords");
        assertEquals(-12.05, (Double) coords.get("latitude"), 1e-9);
        // The path history the geofence gate reads gets it too (once: the second is too close).
        assertEquals(1, LocationHistoryDAO.getInstance(context).getCount());
    }
}
