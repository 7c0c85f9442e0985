/*
 * Tests the WebViewClient that MainActivity installs, calling its shouldInterceptRequest directly:
 * a URL ending in a bundled asset's path is answered from that asset, a static file from a local
 * HTTP server is fetched once and then answered from a cache, and a page or non-HTTP URL gives
 * null so the WebView loads it itself. The server from MainActivityTest.serve counts the requests
 * it receives, which is how the tests see whether the network was used.
 */
package meng52;

import static meng52.PageShadow.launch;
import static meng52.PageShadow.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class WebViewCacheTest {

    /**
     * Atomic because the HTTP server counts on its own thread while the test reads on the main
     * one.
     */
    private final AtomicInteger requests = new AtomicInteger();

    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = MainActivityTest.serve("body { color: red; }", requests);
    }

    @After
    public void tearDown() {
        // Stops at once so the next test's server starts without waiting.
        server.stop(0);
    }

    @Test
    public void anAssetIsServedByItsPathsSuffix() {
        WebView web = web(launch());
        WebResourceResponse response = shadowOf(web).getWebViewClient()
                .shouldInterceptRequest(web, "https://cdn.game-portal.example/static/tw/js/local.js?v=3");
        assertEquals("text/javascript", response.getMimeType());
        assertEquals("var localAsset = 1;", read(response.getData()));
    }

    @Test
    public void aStaticFileIsFetchedOnceAndThenServedFromTheCache() {
        WebView web = web(launch());
        WebViewClient client = shadowOf(web).getWebViewClient();
        String url = MainActivityTest.address(server) + "/css/game.css";
        // The first request goes to the server; the second below must be answered without another
        // request, so the count ends at 1.
        assertEquals("body { color: red; }", read(client.shouldInterceptRequest(web, get(url)).getData()));
        WebResourceResponse cached = client.shouldInterceptRequest(web, get(url));
        assertEquals("text/css", cached.getMimeType());
        assertEquals("body { color: red; }", read(cached.getData()));
        assertEquals(1, requests.get());
    }

    @Test
    public void aPageOrANonHttpUrlIsLeftToTheWebView() {
        WebView web = web(launch());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A page URL is not intercepted and makes no request, and a file URL is also left alone
        // even though it names the same asset as the first test.
        assertNull(client.shouldInterceptRequest(web, get(MainActivityTest.address(server) + "/index.html")));
        assertNull(client.shouldInterceptRequest(web, "file:///android_asset/js/local.js"));
        assertEquals(0, requests.get());
    }

    private static String read(InputStream in) {
        // The \A delimiter makes the whole stream one token; an empty stream gives no token, hence
        // the empty string.
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        String text = scanner.hasNext() ? scanner.next() : "";
        scanner.close();
        // Trimming drops a trailing newline in the served text.
        return text.trim();
    }

    /**
     * A minimal GET request for a URL: no headers, not for the main frame, no redirect and no
     * gesture.
     */
    private static WebResourceRequest get(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return false;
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
}
