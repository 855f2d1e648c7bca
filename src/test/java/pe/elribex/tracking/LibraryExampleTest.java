/*
 * Runs the README example under Robolectric as the app calls the library, with the device's part
 * acted out by the test. It starts a stub upload server as a separate java process on a free port,
 * then MainActivity, and configures the library to upload there. It then registers event
 * listeners, requests and grants location permission, and feeds significant-change tracking one
 * batch of fixes. It stores a geofence and gets the current position through the job's fetch seam.
 * Last it reads the stored locations and syncs them to the stub. Steps are printed with an
 * "example:" prefix; the assertions are that the location listeners hear the current fix once and
 * that the sync uploads as many locations as are stored.
 */
package pe.elribex.tracking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.core.PermissionDenials;
import com.dorbefen.locationmanager.core.PermissionListener;
import com.dorbefen.locationmanager.core.PermissionManager;
import com.dorbefen.locationmanager.event.EventManager;
import com.dorbefen.locationmanager.event.LocationEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.geofence.TSGeofenceManager;
import com.dorbefen.locationmanager.kotlin.DataStore;
import com.dorbefen.locationmanager.location.SingleLocationRequest;
import com.dorbefen.locationmanager.location.SlcLocationProvider;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.workers.LocationRequestJob;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Tasks;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The README's example: the library's calls as the app makes them, Robolectric being the host.
 * Where the device's part is needed (the user's answer, Play services' deliveries), the example
 * makes it as the device would and says so. The stub upload server of stubs/ receives the sync.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExampleTest {

    static void print(String what) {
        System.out.println("example: " + what);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Time is set to now so the fix counts as recent.
     */
    static Location fix(double lat, double lng, float accuracy) {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void theLibraryAsTheAppCallsIt() throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port; the socket is closed so the stub server can
        // bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The path stubs/SyncServer.java is relative to the working directory, and the server's
        // output is discarded.
        Process server = new ProcessBuilder("java", "stubs/SyncServer.java", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // The library starts with the app's process, before its activity: events follow the activity.
        Context context = RuntimeEnvironment.getApplication();
        EventManager events = EventManager.getInstance(context);
        // Closing the controller in try-with-resources shuts the activity down even if a step
        // fails.
        try (ActivityController<MainActivity> controller = MainActivityTest.start()) {
            MainActivity activity = controller.get();

            // Configure.
            TSConfig config = TSConfig.getInstance(context);
            config.updateWithJSONObject(new JSONObject().put("enabled", true).put("distanceFilter", 10)
                    .put("url", "http://127.0.0.1:" + port + "/locations"));
            print("configured: enabled=" + config.getEnabled() + ", url=" + config.getUrl());

            // Listen to events.
            for (String name : List.of("location", "motionchange", "geofence")) {
                // LocationEvents are printed as their coords object; any other payload is printed
                // as it is.
                events.addListener(name, data -> print("event " + name + ": " + (data instanceof LocationEvent
                        ? ((LocationEvent) data).toJSONObject().getJSONObject("coords") : data)));
            }
            events.ready();

            // Ask for permissions; the user's answer (grant) is the device's part.
            PermissionManager permissions = PermissionManager.getInstance(context);
            permissions.setActivity(activity);
            permissions.request(List.of(Manifest.permission.ACCESS_FINE_LOCATION), new PermissionListener() {
                @Override public void onGranted() { print("permission granted"); }
                @Override public void onAbandoned() { print("permission request abandoned"); }
                @Override public void onDenied(PermissionDenials denials) { print("permission denied"); }
            });
            idle();
            // Robolectric records the permission request instead of showing it; the grant and the
            // result callback stand in for the user's answer.
            ShadowActivity.PermissionsRequest shown = shadowOf(activity).getLastRequestedPermission();
            shadowOf(activity.getApplication()).grantPermissions(shown.requestedPermissions);
            activity.onRequestPermissionsResult(shown.requestCode, shown.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED});
            idle();

            // Start significant-change tracking; the fused provider's batch is the device's part.
            SlcLocationProvider slc = SlcLocationProvider.getInstance(context);
            slc.start();
            print("SLC tracking running: " + slc.isRunning());
            // Sends the provider's own pending intent carrying a LocationResult under the Play
            // services extra key, as the fused provider would deliver a batch.
            SlcLocationProvider.getPendingIntent(context).send(context, 0, new Intent().putExtra(
                    "com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                    LocationResult.create(List.of(fix(-12.0464, -77.0428, 15), fix(-12.0450, -77.0428, 15)))));
            idle();

            // Add a geofence (Play services, which would watch it, is not on this host).
            TSGeofenceManager.getInstance(context).addGeofences(List.of(new TSGeofence(
                    "plaza", -12.0464, -77.0428, 200, true, true, false, null, 0, 0)));
            print("geofences stored: " + TSGeofenceManager.getInstance(context).hasGeofences());

            // Ask for the current position; the device's answer comes through the job's own seam.
            Location current = fix(-12.0455, -77.0430, 5);
            List<Location> heard = new CopyOnWriteArrayList<>();
            // A second listener that collects the fixes for the assertion below.
            events.addListener("location", (LocationEvent event) -> heard.add(event.getLocation()));
            // Every fetch the job makes returns the same current fix.
            LocationRequestJob.sFetcherForTest = (ctx, request, token) -> Tasks.forResult(current);
            TSLocationManager.getInstance(context).getCurrentPosition(new SingleLocationRequest(
                    context, 2, 1, false, 0, 10, 30, new TSLocationCallback() {
                        @Override public void onLocation(LocationEvent event) {
                            print("current position: " + event.getLocation().getLatitude() + "," + event.getLocation().getLongitude());
                        }
                        @Override public void onError(Integer code) { print("current position error " + code); }
                    }));
            // Up to 200 rounds of idling plus 20 ms of sleep (about 4 s) give WorkManager's
            // threads time; the loop stops once the fix is heard.
            for (int i = 0; i < 200 && !heard.contains(current); i++) {
                idle();
                Thread.sleep(20);
            }
            // The location listeners must hear the fix exactly once.
            assertEquals("the location listeners hear the fix once", List.of(current), heard);
            // Cleared so the seam does not serve fixes after this point.
            LocationRequestJob.sFetcherForTest = null;

            // Read the stored locations, then upload them to the stub server.
            DataStore store = new DataStore(context);
            // runBlocking on the IO dispatcher calls the store's suspend functions from Java, with
            // cont as the continuation.
            List<?> stored = BuildersKt.runBlocking(Dispatchers.getIO(), (scope, cont) -> store.all(0, 0, 0, 0, cont));
            print("stored locations: " + stored.size());
            List<?> synced = BuildersKt.runBlocking(Dispatchers.getIO(), (scope, cont) -> store.sync(cont));
            print("synced " + synced.size() + " locations, left: " + store.getCount());
            // Every stored location must be uploaded by the sync.
            assertEquals(stored.size(), synced.size());

            slc.stop();
            print("SLC tracking running: " + slc.isRunning());
        } finally {
            // Whatever happened, the stub server is stopped, the library disabled and the
            // singletons cleared.
            server.destroy();
            TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("enabled", false));
            TSConfig.instance = null;
            EventManager.instance = null;
        }
    }
}
