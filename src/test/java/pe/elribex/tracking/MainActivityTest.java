package pe.elribex.tracking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as the README's start does: Robolectric plays the device's part (it creates and
 * resumes MainActivity, and names the device's WebView package), then prints the bridge's URL.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static ActivityController<MainActivity> start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        // Set before buildActivity, so it is already in place when setup() creates the activity
        // and its views.
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() drives the activity through create, start and resume, so callers get a resumed
        // activity.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void startsResumedAndBridgeLoadsAppUrl() {
        try (ActivityController<MainActivity> controller = start()) {
            MainActivity activity = controller.get();
            // Reads the URL of the most recent loadUrl call; it is null if nothing was loaded.
            String url = shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl();
            System.out.println("MainActivity " + activity.getLifecycle().getCurrentState() + ", bridge loads " + url);
            assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
            assertEquals("https://localhost", url);
        }
    }
}
