/*
 * Shows the site in one JavaScript-enabled WebView and routes every resource it requests through
 * PageCache. URLs that PageCache.allowed accepts go to cache.load together with whether a network
 * is connected at that moment, and all others get PageCache.empty(). Link navigation stays in the
 * WebView only for URLs that PageCache.isPage accepts. The options menu holds a single item that
 * reloads the current page.
 */
package ir.alnerel.app;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class MainActivity extends Activity {
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PageCache cache = new PageCache(this);
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Connectivity is read again for each request rather than once in onCreate, so a
                // request made after the network drops is loaded as offline. A null active network
                // also counts as offline.
                NetworkInfo network = connectivity.getActiveNetworkInfo();
                return PageCache.allowed(request.getUrl())
                        ? cache.load(request.getUrl(), network != null && network.isConnected())
                        : PageCache.empty();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true tells the WebView that the app handles the URL. Nothing here
                // handles it, so a non-page link is simply not followed.
                return !PageCache.isPage(request.getUrl());
            }
        });
        setContentView(webView);
        webView.loadUrl("https://alnerel.ir/");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("\u062a\u0627\u0632\u0647\u200c\u0633\u0627\u0632\u06cc");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item reloads, because onCreateOptionsMenu adds only the one item.
        webView.reload();
        return true;
    }
}
