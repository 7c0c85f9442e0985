/*
 * Robolectric tests of MainActivity and of the Tools functions the page reaches through BindingJs,
 * run with PageShadow. PageShadow's static helpers launch the activity, fetch its WebView, call a
 * bridge function, idle the looper, and read the last message sent to the page or a log line. The
 * tests cover the start URL and WebView settings, splash timing, immersive mode, music on stop,
 * bridge replies, link and download handling, and the config message on urlHandler that picks the
 * page. They also cover the network error dialog and the OkHttp helper, which a local HttpServer
 * answers.
 */
package meng52;

import static meng52.PageShadow.call;
import static meng52.PageShadow.idle;
import static meng52.PageShadow.last;
import static meng52.PageShadow.launch;
import static meng52.PageShadow.logged;
import static meng52.PageShadow.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class MainActivityTest {

    /**
     * Config JSON that maps this app's package to a page address. It is left unclosed so tests can
     * append more keys and the closing brace.
     */
    private static final String CONFIG = "{\"com.gm99.kd\":\"https://cdn.game-portal.example/static/tw/other.html\"";

    @Test
    public void launchShowsTheSplashUntilASecondAfterThePageStarts() {
        MainActivity activity = launch();
        String url = shadowOf(web(activity)).getLastLoadedUrl();
        // The start URL has a numeric v, then fixed lanstr, plocal and andd values. The WebView
        // must refuse mixed content and access from file URLs.
        assertTrue(url, url.matches("https://cdn\\.game-portal\\.example/static/tw/twzqwz\\.html\\?v=\\d+&lanstr=en&plocal=US&andd=1"));
        WebSettings ws = web(activity).getSettings();
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, ws.getMixedContentMode());
        assertFalse(ws.getAllowFileAccessFromFileURLs() || ws.getAllowUniversalAccessFromFileURLs());
        // Launching already tells the page to play music, with data 1.
        assertEquals("{\"funName\":\"music_play\",\"data\":1}", last());
        assertTrue(MainActivity.mSplash.isShowing());

        // The splash hides 1000 ms after onPageStarted: it is still showing at 999 ms and gone at
        // 1000 ms.
        shadowOf(web(activity)).getWebViewClient().onPageStarted(web(activity), url, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertTrue(MainActivity.mSplash.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(MainActivity.mSplash.isShowing());
    }

    @Test
    public void theNavigationBarIsHiddenAgainOnFocus() {
        MainActivity activity = launch();
        View decor = activity.getWindow().getDecorView();
        // Clears the flags first, so the assert shows that the focus gain set them again.
        decor.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY,
                decor.getSystemUiVisibility() & (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY));
    }

    @Test
    public void musicStopsOnStop() {
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        assertEquals("{\"funName\":\"music_stop\",\"data\":1}", last());
    }

    @Test
    public void initSdkSendsTheMessageBackWithTheChannelName() {
        MainActivity activity = launch();
        // chName is static, so it is reset before the assert, which might fail and leave it set
        // for other tests.
        Tools.chName = "_gp";
        call(activity, "initSDK", "hello");
        Tools.chName = "";
        assertEquals("{\"funName\":\"initSDK\",\"data\":\"hello_gp\"}", last());
    }

    @Test
    public void checkPackageAnswersOne() {
        MainActivity activity = launch();
        call(activity, "checkPackage", "");
        assertEquals("{\"funName\":\"checkPackage\",\"data\":1}", last());
    }

    @Test
    public void getPhoneIdSendsTheDeviceIdOrTheAndroidId() {
        MainActivity activity = launch();
        // With the permission granted and no device id, the Android id is sent. A set device id is
        // sent only while the shadow allows reading phone state.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "android-7");
        call(activity, "getPhoneID", "");
        assertEquals("{\"funName\":\"getPhoneID\",\"data\":\"android-7\"}", last());

        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setDeviceId("35-209900-176148-1");
        telephony.setReadPhoneStatePermission(false);
        call(activity, "getPhoneID", "");
        assertEquals("{\"funName\":\"getPhoneID\",\"data\":\"android-7\"}", last());
        telephony.setReadPhoneStatePermission(true);
        call(activity, "getPhoneID", "");
        assertEquals("{\"funName\":\"getPhoneID\",\"data\":\"35-209900-176148-1\"}", last());
    }

    @Test
    public void getAppNameReturnsThePackageNameToThePage() {
        MainActivity activity = launch();
        call(activity, "getAppName", "");
        assertEquals("{\"funName\":\"getAppName\",\"data\":\"com.gm99.kd\"}", last());
    }

    @Test
    public void forceUpdateCheckSendsTheVersionCode() {
        MainActivity activity = launch();
        call(activity, "force_update_check", "");
        // The version code goes back as the string 1, not as a number.
        assertEquals("{\"funName\":\"force_update_check\",\"data\":\"1\"}", last());
    }

    @Test
    public void forceUpdateLinkShowsADialogWhoseButtonOpensTheUrl() {
        MainActivity activity = launch();
        call(activity, "force_update_link", "{\"url\":\"https://store.example/app\",\"title\":\"New\",\"msg\":\"Update now\"}");
        // Without btn_ok no dialog appears.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        call(activity, "force_update_link", "{\"url\":\"https://store.example/app\",\"title\":\"New\",\"msg\":\"Update now\",\"btn_ok\":\"Go\"}");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New", shadowOf(dialog).getTitle());
        assertEquals("Update now", shadowOf(dialog).getMessage());
        assertEquals("Go", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // The click dismisses the dialog and opens the url as an ACTION_VIEW intent.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertView(shadowOf(activity).getNextStartedActivity(), "https://store.example/app");
    }

    @Test
    public void otherFunOpensTheUrl() {
        MainActivity activity = launch();
        call(activity, "other_fun", "https://store.example/app");
        assertView(shadowOf(activity).getNextStartedActivity(), "https://store.example/app");
    }

    @Test
    public void logOnlyCallsAndUnknownNamesAreLogged() {
        MainActivity activity = launch();
        // These functions only log. The unknown name is logged by BindingJs, not by Tools.
        call(activity, "checkUpdate", "v2");
        call(activity, "alert", "hi");
        call(activity, "pay_alipay", "p1");
        call(activity, "noSuchFunction", "x");
        assertTrue(logged("Tools", "checkUpdate: v2"));
        assertTrue(logged("----测试映射---", "onPayResult: hi"));
        assertTrue(logged("Tools", "pay_alipay:p1"));
        assertTrue(logged("BindingJs", "noSuchFunction"));
    }

    @Test
    public void nonHttpLinksAndDownloadsOpenViewIntents() {
        MainActivity activity = launch();
        WebView web = web(activity);
        // Http links stay in the WebView. Other schemes return true and open an ACTION_VIEW
        // intent, and so do downloads.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://cdn.game-portal.example/a"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=x"));
        assertView(shadowOf(activity).getNextStartedActivity(), "market://details?id=x");

        shadowOf(web).getDownloadListener().onDownloadStart("https://cdn.game-portal.example/a.apk", "", "", "", 1);
        assertView(shadowOf(activity).getNextStartedActivity(), "https://cdn.game-portal.example/a.apk");
    }

    @Test
    public void aConfigLoadsThisPackagesAddress() {
        MainActivity activity = launch();
        // The page address comes from the entry under this app's package. A localHtml block with
        // no entry for the package still loads that remote address.
        handUrlHandler(activity, CONFIG + "}");
        assertEquals("https://cdn.game-portal.example/static/tw/other.html", shadowOf(web(activity)).getLastLoadedUrl());

        handUrlHandler(activity, CONFIG.replace("other", "third") + ",\"localHtml\":{\"js\":[]}}");
        assertEquals("https://cdn.game-portal.example/static/tw/third.html", shadowOf(web(activity)).getLastLoadedUrl());
    }

    @Test
    public void aLocalHtmlConfigLoadsGameHtmlAndAppendsItsScripts() {
        MainActivity activity = launch();
        // With an entry for this package, the asset game.html loads with the package's cfg as its
        // query. Once the page finishes, one javascript: URL appends both the shared scripts and
        // the package's scripts.
        handUrlHandler(activity, CONFIG + ",\"localHtml\":{\"js\":[\"base.js\"],\"com.gm99.kd\":{\"js\":[\"add.js\"],\"cfg\":\"?s=1\"}}}");
        WebView web = web(activity);
        assertEquals("file:///android_asset/game.html?s=1", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/game.html?s=1");
        String js = shadowOf(web).getLastLoadedUrl();
        assertTrue(js, js.startsWith("javascript:") && js.contains("game_js0.src=\"base.js\";") && js.contains("game_js0.src=\"add.js\";"));
    }

    @Test
    public void anErrorShowsTheNetworkDialogWhoseButtonLoadsThePageAgain() {
        MainActivity activity = launch();
        WebView first = web(activity);
        // A message of error shows the network dialog. Its button makes a new WebView that loads
        // the start page again.
        handUrlHandler(activity, "error");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("网络异常，请检查网络重试", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(web(activity) != first);
        assertTrue(shadowOf(web(activity)).getLastLoadedUrl().contains("twzqwz.html"));
    }

    @Test
    public void sendRequestWithOkhttpAnswersFromTheServer() throws Exception {
        HttpServer server = serve("config", new AtomicInteger());
        try {
            final CountDownLatch done = new CountDownLatch(1);
            final AtomicReference<String> body = new AtomicReference<String>();
            // The callback runs on OkHttp's own thread, so the test waits on a latch for up to ten
            // seconds instead of idling the looper.
            launch().sendRequestWithOkhttp(address(server) + "/config.json", new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    done.countDown();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    body.set(response.body().string());
                    done.countDown();
                }
            });
            assertTrue(done.await(10, TimeUnit.SECONDS));
            assertEquals("config", body.get());
        } finally {
            server.stop(0);
        }
    }

    static void handUrlHandler(MainActivity activity, String data) {
        Message message = Message.obtain();
        message.obj = data;
        activity.urlHandler.sendMessage(message);
        idle();
    }

    static void assertView(Intent intent, String url) {
        assertNotNull(intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    /** A server on loopback that answers body with a Cache-Control that allows caching, counting requests. */
    static HttpServer serve(final String body, final AtomicInteger requests) throws IOException {
        // Port 0 lets the system choose a free port, which address reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.incrementAndGet();
                byte[] bytes = body.getBytes("UTF-8");
                // The caching header and the request counter let a test see whether a repeat fetch
                // reached the server.
                exchange.getResponseHeaders().set("Cache-Control", "max-age=600");
                // The length is the UTF-8 byte count, which can differ from the string's char
                // count.
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        return server;
    }

    static String address(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
