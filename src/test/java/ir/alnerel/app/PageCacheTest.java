/*
 * Each test starts with SiteStandIn's request counter at zero and a new activity. It sets
 * SiteStandIn's answer before any request that may reach the network. Going offline means clearing
 * the shadow ConnectivityManager's active network, which MainActivity reads on every request.
 * SiteStandIn.requests staying at 0 shows that an answer came from the app without a fetch.
 */
package ir.alnerel.app;

import static ir.alnerel.app.MainActivityTest.body;
import static ir.alnerel.app.MainActivityTest.get;
import static ir.alnerel.app.MainActivityTest.request;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Each job of PageCache, through the WebViewClient that MainActivity sets, against the site stand-in.
@RunWith(RobolectricTestRunner.class)
public class PageCacheTest {
    private static final String HTML = "text/html; charset=utf-8";
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        SiteStandIn.start();
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    /**
     * Sets a 200 HTML answer first, so the request takes the successful-fetch path and the page
     * gets stored.
     */
    private WebResourceResponse online(String url, String body) {
        SiteStandIn.answer(200, HTML, body.getBytes(UTF_8));
        return request(activity, url);
    }

    private void offline() {
        // With no active network, MainActivity passes false for connected to cache.load.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    /**
     * The URL is the assertion message, so a failure inside a loop names the case that broke.
     */
    private void assertEmpty404(String url) throws Exception {
        WebResourceResponse response = request(activity, url);
        assertEquals(url, 404, response.getStatusCode());
        assertEquals(url, "", body(response));
    }

    @Test
    public void onlinePageIsStoredAndServedOfflineByPathAndQuery() throws Exception {
        assertEquals("three", body(online("https://alnerel.ir/news.php?id=3", "three")));
        online("https://alnerel.ir/index.php", "home");

        offline();
        // The counter is zeroed after the two stored fetches. The 0 checked at the end then covers
        // only the three offline requests.
        SiteStandIn.requests.set(0);
        assertEquals("three", body(request(activity, "https://alnerel.ir/news.php?id=3")));
        // The root is served the copy stored for index.php, so the two URLs share one entry.
        // news.php?id=4 gets 503 because the query is part of the key and only id=3 was stored.
        assertEquals("home", body(request(activity, "https://alnerel.ir/")));
        assertEquals(503, request(activity, "https://alnerel.ir/news.php?id=4").getStatusCode());
        assertEquals(0, SiteStandIn.requests.get());
    }

    @Test
    public void failedFetchFallsBackToTheStoredCopy() throws Exception {
        String url = "https://alnerel.ir/gallery.php";
        online(url, "stored");
        // Three failing fetches in turn, each of which must return the stored copy: a 302, a
        // text/plain answer, and an HTML body of 8 * 1024 * 1024 + 1 = 8388609 bytes, one byte
        // over the limit.
        SiteStandIn.answer(302, HTML, new byte[0]);
        assertEquals("redirect", "stored", body(request(activity, url)));
        SiteStandIn.answer(200, "text/plain", "plain".getBytes(UTF_8));
        assertEquals("wrong type", "stored", body(request(activity, url)));
        SiteStandIn.answer(200, HTML, new byte[8 * 1024 * 1024 + 1]);
        assertEquals("over 8 MiB", "stored", body(request(activity, url)));
    }

    @Test
    public void neverStoredOfflineGetsTheOfflineDocumentOrAnEmpty404() throws Exception {
        offline();
        WebResourceResponse page = request(activity, "https://alnerel.ir/about.php");
        assertEquals(503, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertTrue(body(page).contains("/assets/site.css"));
        // This upload name of 32 hex digits is allowed, unlike uploads/x.jpg in the refused list.
        // Because it was never stored, it gets an empty 404 rather than the offline document.
        assertEmpty404("https://alnerel.ir/uploads/0123456789abcdef0123456789abcdef.jpg");
    }

    @Test
    public void missingPageGetsThe404Document() throws Exception {
        for (int status : new int[] {404, 410}) {
            // Both 404 and 410 are replaced by the app's own 404 document. The site's body "site's
            // own" is dropped.
            SiteStandIn.answer(status, HTML, "site's own".getBytes(UTF_8));
            WebResourceResponse page = request(activity, "https://alnerel.ir/contact.php");
            assertEquals(404, page.getStatusCode());
            assertEquals("text/html", page.getMimeType());
            assertTrue(body(page).contains("<main class=container>"));
        }
    }

    @Test
    public void bundledAssetsComeOnlyFromTheApk() throws Exception {
        WebResourceResponse css = request(activity, "https://alnerel.ir/assets/site.css");
        assertEquals(200, css.getStatusCode());
        assertEquals("text/css", css.getMimeType());
        assertTrue(body(css).contains(".container"));
        assertEmpty404("https://alnerel.ir/assets/none.css");
        // Assets are read from the APK and never fetched, even when the name is unknown.
        assertEquals(0, SiteStandIn.requests.get());
    }

    @Test
    public void refusedRequestsGetAnEmpty404AndNoNetwork() throws Exception {
        SiteStandIn.answer(200, HTML, "site".getBytes(UTF_8));
        // Refused cases: plain http, another host, an explicit port, user info, admin.php, and an
        // upload name that is not 32 hex digits. None of them may reach the network.
        for (String url : new String[] {"http://alnerel.ir/", "https://example.com/", "https://alnerel.ir:443/",
                "https://user@alnerel.ir/", "https://alnerel.ir/admin.php", "https://alnerel.ir/uploads/x.jpg"}) {
            assertEmpty404(url);
        }
        assertEquals(0, SiteStandIn.requests.get());
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // false keeps the site's own link in the WebView. true drops the link to another host.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, get("https://alnerel.ir/zones.php")));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, get("https://example.com/")));
    }

    @Test
    public void storingPast100MiBEvictsTheLeastRecentlyRead() throws Exception {
        String read = "https://alnerel.ir/zone.php?id=1";
        online(read, "read");
        File directory = new File(activity.getFilesDir(), "public-cache");
        // The store holds only the copy of the read page at this point, so listFiles()[0] is that
        // copy. It is given an older time (1000) than the 100 MiB file "old" (2000).
        directory.listFiles()[0].setLastModified(1000);
        File old = new File(directory, "old");
        try (RandomAccessFile file = new RandomAccessFile(old, "rw")) {
            file.setLength(100L * 1024 * 1024);
        }
        old.setLastModified(2000);
        // The 500 makes the fetch fail, so the read page is served from the store, which counts as
        // a read. If the read did not mark it as recently read, its time of 1000 would make it the
        // first file evicted instead of "old".
        SiteStandIn.answer(500, HTML, new byte[0]);
        assertEquals("read", body(request(activity, read)));

        // Storing this page pushes the store past 100 MiB. Only "old" is evicted, so both pages
        // are still served offline.
        online("https://alnerel.ir/zone.php?id=2", "stored");
        assertFalse(old.exists());
        offline();
        assertEquals("read", body(request(activity, read)));
        assertEquals("stored", body(request(activity, "https://alnerel.ir/zone.php?id=2")));
    }
}
