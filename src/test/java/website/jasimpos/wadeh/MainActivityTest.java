/*
 * Launches MainActivity under Robolectric on a 411×914 dp screen at 3× density, with a status bar
 * and a three-button navigation bar. The tests check that the bridge loads the bundled app and
 * that the page is told how far the bars overlap the WebView, as top, right, bottom and left CSS
 * pixels. Each test first fixes the WebView's frame with placeWebView. It then triggers
 * publication, either by a page becoming visible or by a global layout pass, and reads the result
 * from the last script the WebView evaluated.
 */
package website.jasimpos.wadeh;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h914dp-xxhdpi", shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {
    // Robolectric has no service worker controller; Capacitor registers a client with it.
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // The returned controller keeps no state: it accepts the client and discards it.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }
                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    private MainActivity activity;
    private WebView webView;

    @Before
    public void launchWithBars() throws Exception {
        // A device has a WebView package; Capacitor checks its version.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "140.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);

        // A 72 px status bar and a 168 px navigation bar at the bottom.
        String systemUi = "org.robolectric.shadows.SystemUi";
        Class<?> ui = Class.forName(systemUi);
        // Set before the activity is built, so the window it creates starts out with both bars.
        ReflectionHelpers.callInstanceMethod(
            ReflectionHelpers.callStaticMethod(ui, "systemUiForDefaultDisplay"), "setBehavior",
            ClassParameter.from(Class.forName(systemUi + "$StatusBarBehavior"),
                ReflectionHelpers.getStaticField(ui, "STANDARD_STATUS_BAR")),
            ClassParameter.from(Class.forName(systemUi + "$NavigationBarBehavior"),
                ReflectionHelpers.getStaticField(ui, "THREE_BUTTON_NAVIGATION")));

        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("website.jasimpos.wadeh");
        // getLaunchIntentForPackage returns null when the manifest names no launcher activity, and
        // the next call then fails the setup with a NullPointerException.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        webView = activity.getBridge().getWebView();
    }

    // Robolectric's WebView ignores layout; this gives it the frame a device's layout pass would.
    private void placeWebView(int shorterThanWindow) {
        View window = activity.getWindow().getDecorView();
        // Only right and bottom are set, so the WebView spans the window's width and ends
        // shorterThanWindow px above the window's bottom edge. This shrinks how much of the
        // navigation bar it overlaps.
        ReflectionHelpers.setField(webView, "mRight", window.getWidth());
        ReflectionHelpers.setField(webView, "mBottom", window.getHeight() - shorterThanWindow);
    }

    private void pageBecomesVisible() {
        // Calls the bridge's client directly, as the WebView would once the app URL's first frame
        // is shown.
        activity.getBridge().getWebViewClient().onPageCommitVisible(webView, activity.getBridge().getAppUrl());
    }

    private void layoutPass() {
        // Runs the global layout listeners, which is where these tests expect a changed overlap to
        // be published.
        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
    }

    // Top, right, bottom and left as the last script set them.
    private void assertPublished(String insets) {
        // Reduces the script to four numbers in the order top, right, bottom, left, for example
        // "24 0 56 0". A script without these properties is left as it is, so the assertion fails
        // and shows the script's full text.
        assertEquals(insets, shadowOf(webView).getLastEvaluatedJavascript().replaceAll(
            ".*top','(\\d+)px.*right','(\\d+)px.*bottom','(\\d+)px.*left','(\\d+)px.*", "$1 $2 $3 $4"));
    }

    @Test
    public void launcherStartsBridgeOnBundledApp() throws Exception {
        assertEquals(activity.getBridge().getAppUrl(), shadowOf(webView).getLastLoadedUrl());
        // open throws if public/index.html was not bundled into the assets, which fails the test.
        activity.getAssets().open("public/index.html").close();
    }

    @Test
    public void pageBecomingVisiblePublishesBarOverlapInCssPixels() {
        placeWebView(0);
        layoutPass();
        // The new document has no insets yet, though they are unchanged.
        webView.evaluateJavascript("new document", null);
        pageBecomesVisible();
        // At density 3, the 72 px status bar gives 24 and the 168 px navigation bar gives 56;
        // neither bar reaches the sides.
        assertPublished("24 0 56 0");
    }

    @Test
    public void layoutPassPublishesOnlyChangedInsets() {
        placeWebView(0);
        pageBecomesVisible();
        // 118 px of the navigation bar overlap: 39.33 CSS px, rounded up.
        placeWebView(50);
        layoutPass();
        assertPublished("24 0 40 0");

        webView.evaluateJavascript("unchanged", null);
        layoutPass();
        // The overlap equals the one just published, so the layout pass evaluates no script.
        assertEquals("unchanged", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void multiWindowModePublishesZeros() {
        placeWebView(0);
        // Multi-window mode is set before the page shows, so its publication reads all zeros.
        shadowOf(activity).setInMultiWindowMode(true);
        pageBecomesVisible();
        assertPublished("0 0 0 0");
    }

    @Test
    public void hiddenStatusBarCountsZero() {
        activity.getWindow().getInsetsController().hide(WindowInsets.Type.statusBars());
        // Idling runs the pending insets change, so the status bar is hidden before the frame is
        // placed and the page publishes.
        shadowOf(Looper.getMainLooper()).idle();
        placeWebView(0);
        pageBecomesVisible();
        assertPublished("0 0 56 0");
    }
}
