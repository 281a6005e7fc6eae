/*
 * Measures how far the status bar and navigation bar overlap the Capacitor WebView and writes
 * those overlaps into the page as the CSS custom properties --app-inset-top, -right, -bottom and
 * -left on the root element. onCreate sets up two triggers: a page-commit listener for each newly
 * visible document, and a global layout listener for layout changes. publishInsets turns the
 * WebView's screen position, the screen bounds and the bar insets into physical-pixel overlaps. It
 * then rounds them up to CSS pixels and runs the script only when a value differs from the four
 * cached fields, which both triggers share.
 */
package website.jasimpos.wadeh;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.util.Locale;

/**
 * The published fields start at -1, which toCssPixels never returns, so the first publishInsets
 * call always runs the script.
 */
public class MainActivity extends BridgeActivity {
    // Last CSS-pixel values that were pushed to the WebView, so we only
    // re-evaluate JavaScript when the insets actually change.
    private int publishedTop = -1;
    private int publishedRight = -1;
    private int publishedBottom = -1;
    private int publishedLeft = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a bridge neither listener is registered, so no insets are ever published.
        if (getBridge() == null) return;

        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                // Force an inset publication for the newly visible document.
                publishedTop = -1;
                publishedRight = -1;
                publishedBottom = -1;
                publishedLeft = -1;
                // Clearing the cache matters because a new document starts without the properties
                // even when the inset values are unchanged.
                publishInsets();
            }
        });

        final View decor = getWindow().getDecorView();
        // This fires on every layout pass of the window; the equality check in publishInsets keeps
        // repeated calls from re-running JavaScript.
        decor.getViewTreeObserver().addOnGlobalLayoutListener(this::publishInsets);
    }

    private void publishInsets() {
        if (getBridge() == null) return;
        final WebView webView = getBridge().getWebView();
        if (webView == null) return;

        final WindowInsetsCompat windowInsets = ViewCompat.getRootWindowInsets(webView);
        final int top, right, bottom, left;
        if (windowInsets == null || isInMultiWindowMode()) {
            // No insets available yet, or running in multi-window mode:
            // publish zero insets.
            top = 0; right = 0; bottom = 0; left = 0;
        } else {
            // Bar insets are measured against the screen edges, so the WebView's absolute screen
            // rectangle is needed to turn them into overlap.
            final int[] webViewLocation = new int[2];
            webView.getLocationOnScreen(webViewLocation);
            final int webViewLeft = webViewLocation[0];
            final int webViewTop = webViewLocation[1];
            final int webViewRight = webViewLeft + webView.getWidth();
            final int webViewBottom = webViewTop + webView.getHeight();
            final Rect screen = screenBounds();
            final Insets statusBar = barInsets(
                windowInsets,
                WindowInsetsCompat.Type.statusBars()
            );
            final Insets navigationBar = barInsets(
                windowInsets,
                WindowInsetsCompat.Type.navigationBars()
            );

            // Convert absolute screen bar rectangles into overlap with the
            // WebView. The top inset comes from the status bar only.
            top = Math.max(0, statusBar.top - webViewTop);
            right = Math.max(0, webViewRight - (screen.right - navigationBar.right));
            bottom = Math.max(0, webViewBottom - (screen.bottom - navigationBar.bottom));
            left = Math.max(0, navigationBar.left - webViewLeft);
        }

        final float density = getResources().getDisplayMetrics().density;
        final int cssTop = toCssPixels(top, density);
        final int cssRight = toCssPixels(right, density);
        final int cssBottom = toCssPixels(bottom, density);
        final int cssLeft = toCssPixels(left, density);

        if (cssTop == publishedTop
            && cssRight == publishedRight
            && cssBottom == publishedBottom
            && cssLeft == publishedLeft
        ) return;

        publishedTop = cssTop;
        publishedRight = cssRight;
        publishedBottom = cssBottom;
        publishedLeft = cssLeft;

        // The try/catch keeps a script error from reaching the page, and the null callback
        // discards the result.
        webView.evaluateJavascript(
            String.format(
                Locale.US,
                "try{var s=document.documentElement.style;"
                    + "s.setProperty('--app-inset-top','%dpx');"
                    + "s.setProperty('--app-inset-right','%dpx');"
                    + "s.setProperty('--app-inset-bottom','%dpx');"
                    + "s.setProperty('--app-inset-left','%dpx');"
                    + "}catch(e){}",
                cssTop,
                cssRight,
                cssBottom,
                cssLeft
            ),
            null
        );
    }

    // No inset when the bars are hidden; otherwise the larger of the
    // visible and ignoring-visibility insets.
    private Insets barInsets(WindowInsetsCompat windowInsets, int types) {
        if (!windowInsets.isVisible(types)) return Insets.NONE;
        return Insets.max(
            windowInsets.getInsets(types),
            windowInsets.getInsetsIgnoringVisibility(types)
        );
    }

    /**
     * From Android R the current window's bounds are used. Earlier versions use the display's real
     * size anchored at the origin.
     */
    private Rect screenBounds() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return new Rect(getWindowManager().getCurrentWindowMetrics().getBounds());
        }
        final Point size = new Point();
        @SuppressWarnings("deprecation")
        final Display display = getWindowManager().getDefaultDisplay();
        display.getRealSize(size);
        return new Rect(0, 0, size.x, size.y);
    }

    private int toCssPixels(int physicalPixels, float density) {
        // Zero, negative or unusable density yields 0. Otherwise, for example, 100 px at density
        // 2.625 is 38.1, published as 39.
        if (physicalPixels <= 0 || density <= 0f) return 0;
        // Round up to a whole CSS pixel so the published inset fully covers
        // the system-bar overlap.
        return (int) Math.ceil(physicalPixels / density);
    }
}
