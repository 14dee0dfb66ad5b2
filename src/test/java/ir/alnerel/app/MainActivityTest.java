/*
 * Robolectric check of MainActivity against SiteStandIn: the first URL loaded, the app icon, one
 * page fetched through the interceptor and the refresh menu item. Its static helpers are reused by
 * PageCacheTest. get builds a bare GET request, request pushes it through the activity's
 * WebViewClient, and body reads a response as UTF-8 text.
 */
package ir.alnerel.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsOnTheSiteServesItsPagesAndRefreshes() throws Exception {
        // SiteStandIn is set to answer before setupActivity. This matters because intercepted
        // requests can reach it as soon as the activity exists.
        SiteStandIn.start();
        SiteStandIn.answer(200, "text/html; charset=utf-8", "<p>home".getBytes(UTF_8));
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("https://alnerel.ir/", shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(R.drawable.logo, activity.getApplicationInfo().icon);

        WebResourceResponse page = request(activity, "https://alnerel.ir/");
        assertEquals(200, page.getStatusCode());
        // The Content-Type "text/html; charset=utf-8" sent by SiteStandIn comes back split: mime
        // type "text/html" and encoding "UTF-8".
        assertEquals("text/html", page.getMimeType());
        assertEquals("UTF-8", page.getEncoding());
        // SiteStandIn sends only Content-Type, so this header must be added on the app side.
        assertNotNull(page.getResponseHeaders().get("Content-Security-Policy"));
        assertEquals("<p>home", body(page));

        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem refresh = menu.getItem(0);
        assertEquals("\u062a\u0627\u0632\u0647\u200c\u0633\u0627\u0632\u06cc", refresh.getTitle().toString());
        // clickMenuItem goes through onOptionsItemSelected. Exactly one reload is expected from
        // the single click.
        shadowOf(activity).clickMenuItem(refresh.getItemId());
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
    }

    /**
     * Only the URL varies. Every request is a main-frame GET with no headers, no redirect and no
     * gesture, so the interceptor's result depends on the URL alone.
     */
    static WebResourceRequest get(String url) {
        Uri uri = Uri.parse(url);
        return new WebResourceRequest() {
            public Uri getUrl() {
                return uri;
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    // Sends the request through the WebViewClient that MainActivity set, as the WebView does.
    static WebResourceResponse request(MainActivity activity, String url) {
        return shadowOf(activity.webView).getWebViewClient().shouldInterceptRequest(activity.webView, get(url));
    }

    static String body(WebResourceResponse response) throws IOException {
        // readAllBytes drains the response stream, so each response's body can be read only once.
        return new String(response.getData().readAllBytes(), UTF_8);
    }
}
