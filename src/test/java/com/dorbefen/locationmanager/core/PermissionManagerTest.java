/*
 * Drives PermissionManager's singleton through permission requests and records each listener
 * callback as a string in `heard`, so every test checks one ordered transcript. `answer` plays the
 * system dialog: it grants the chosen permissions in the shadow application, takes the intent the
 * request started for a result, checks the names it asks for, and sends back a result intent with
 * a code for each name. The main looper is idled after every request and answer so posted work has
 * run before anything is checked. `tearDown` drops the singleton after each test, so the next
 * `getInstance` builds a fresh manager.
 */
package com.dorbefen.locationmanager.core;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import pe.elribex.tracking.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {

    // The system's extras (PackageManager's hidden EXTRA_REQUEST_PERMISSIONS_NAMES/_RESULTS).
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    /**
     * Robolectric's application, whose shadow holds the grant state that `answer` and the tests
     * set.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Transcript of callbacks, each entry "listenerName:event", in the order they arrived.
     */
    private final List<String> heard = new ArrayList<>();

    @After
    public void tearDown() {
        // Without this, the activity and any in-flight request of one test would carry over into
        // the next test's manager.
        PermissionManager.instance = null;
    }

    /**
     * Tags entries with `name` so tests with two listeners can tell them apart; `onDenied` adds
     * one entry per denial, so two denied permissions give two lines.
     */
    private PermissionListener listener(String name) {
        return new PermissionListener() {
            @Override
            public void onGranted() {
                heard.add(name + ":granted");
            }

            @Override
            public void onAbandoned() {
                heard.add(name + ":abandoned");
            }

            @Override
            public void onDenied(PermissionDenials denials) {
                for (PermissionDenial denial : denials.denials) {
                    heard.add(name + ":denied " + denial.permission + " rationale=" + denial.showRationale);
                }
            }
        };
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system's request as shown, answered as the user answers it: grant the given ones. */
    private void answer(Activity activity, String[] expected, String... granted) {
        // The grant state is updated as well as the result codes, so any later permission check
        // agrees with the answer.
        shadowOf(app).grantPermissions(granted);
        int[] results = new int[expected.length];
        for (int i = 0; i < expected.length; i++) {
            // Example: expected {FINE, COARSE} and granted {COARSE} give results {DENIED,
            // GRANTED}.
            results[i] = List.of(granted).contains(expected[i])
                    ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // The request starts the system's permission activity for a result.
        ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
        // The dialog must ask for exactly these names, in this order.
        assertArrayEquals(expected, shown.intent.getStringArrayExtra(NAMES));
        // Delivers RESULT_OK with the names and codes in the extras the system uses.
        shadowOf(activity).receiveResult(shown.intent, Activity.RESULT_OK,
                new Intent().putExtra(NAMES, expected).putExtra(RESULTS, results));
        idle();
    }

    private void requestDeniedThenGranted(Activity activity) {
        PermissionManager manager = PermissionManager.getInstance(app);
        manager.setActivity(activity);
        String[] both = {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION};
        // Only FINE reports a rationale, so its denial below carries rationale=true.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);

        manager.request(List.of(both), listener("first"));
        idle();
        answer(activity, both, ACCESS_COARSE_LOCATION);
        // COARSE was granted, so only FINE appears; no granted entry follows because part of the
        // request was refused.
        assertEquals(List.of("first:denied " + ACCESS_FINE_LOCATION + " rationale=true"), heard);

        manager.request(List.of(ACCESS_FINE_LOCATION), listener("second"));
        idle();
        answer(activity, new String[] {ACCESS_FINE_LOCATION}, ACCESS_FINE_LOCATION);
        // Index 1, because index 0 still holds the first listener's denial.
        assertEquals("second:granted", heard.get(1));
    }

    @Test
    public void theAppsFragmentActivityShowsTheSystemRequestAndReportsTheAnswer() {
        // The device's WebView, which the app's bridge needs.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // The same denied-then-granted scenario, run against the app's own activity.
        requestDeniedThenGranted(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @Test
    public void aPlainActivityShowsTheSystemRequestAndReportsTheAnswer() {
        // A plain Activity, not a FragmentActivity, must give the same transcript.
        requestDeniedThenGranted(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @Test
    public void aSecondRequestJoinsTheOneInFlight() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PermissionManager manager = PermissionManager.getInstance(app);
        manager.setActivity(activity);
        String[] fine = {ACCESS_FINE_LOCATION};

        manager.request(List.of(fine), listener("first"));
        idle();
        // BACKGROUND is requested while the FINE dialog is still open.
        manager.request(List.of(ACCESS_BACKGROUND_LOCATION), listener("second"));
        idle();
        // The dialog answered asks for FINE alone.
        answer(activity, fine, ACCESS_FINE_LOCATION);

        // The joined listener hears the outcome of the request in flight, granted, although
        // BACKGROUND was never asked for or granted.
        assertEquals(List.of("first:granted", "second:granted"), heard);
    }

    @Test
    public void aDialogTheSystemCancelsGrantsNothing() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PermissionManager manager = PermissionManager.getInstance(app);
        manager.setActivity(activity);

        manager.request(List.of(ACCESS_FINE_LOCATION), listener("cancelled"));
        idle();
        // An interrupted dialog comes back cancelled, without data: empty arrays.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        idle();

        // An abandoned entry comes first, then a denial for the requested permission without
        // rationale.
        assertEquals(List.of("cancelled:abandoned",
                "cancelled:denied " + ACCESS_FINE_LOCATION + " rationale=false"), heard);
    }

    @Test
    public void withoutAnActivityTheRequestIsAnsweredFromTheGrantState() {
        // No `setActivity` call, so no dialog can be shown.
        PermissionManager manager = PermissionManager.getInstance(app);
        // Only FINE is held; BACKGROUND stays ungranted.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);

        manager.request(List.of(ACCESS_FINE_LOCATION), listener("granted"));
        idle();
        manager.request(List.of(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION), listener("missing"));
        idle();

        // The fully held request is granted; the other is abandoned and denies only the permission
        // that is missing.
        assertEquals(List.of("granted:granted", "missing:abandoned",
                "missing:denied " + ACCESS_BACKGROUND_LOCATION + " rationale=false"), heard);
    }
}
