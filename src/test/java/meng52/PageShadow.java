/*
 * A Robolectric shadow of WebView plays the game page. Each script the app evaluates still reaches
 * ShadowWebView, and the URL-decoded text between its first and last double quote is appended to
 * CALLS. Static helpers launch MainActivity and drain the main looper, find the WebView, call the
 * registered BindingJs object the way the page would, and read back the newest recorded call or
 * search Robolectric's log. CALLS is never cleared here, so it grows with every evaluated script
 * until a caller such as Start clears it.
 */
package meng52;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The page's part: keeps each fromAndroidCall that the app evaluates, decoded, and calls the
 * bridge as the page does. Tests use it with @Config(shadows = PageShadow.class).
 */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {

    static final List<String> CALLS = new ArrayList<String>();

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // Keeps ShadowWebView's own record of the evaluated script, which the quote parsing below
        // does not replace.
        super.evaluateJavascript(script, callback);
        try {
            // For a script such as f("a%20b") this stores "a b"; with no quote, or only one,
            // substring gets a begin index past its end and throws.
            CALLS.add(URLDecoder.decode(script.substring(script.indexOf('"') + 1, script.lastIndexOf('"')), "utf-8"));
        } catch (Exception e) {
            // A failed parse fails the test at once instead of silently dropping the call.
            throw new IllegalStateException(e);
        }
    }

    static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work posted to the main looper during setup, so a test's first call sees a fully
        // started app.
        idle();
        return activity;
    }

    static WebView web(Activity activity) {
        // Relies on the WebView being the first child of the content view; any other view there
        // gives a ClassCastException.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Calls BindingJs.callAndroid as the page does and runs the main looper. */
    static void call(Activity activity, String funName, String msg) {
        ((BindingJs) shadowOf(web(activity)).getJavascriptInterface("BindingJs")).callAndroid(funName, msg);
        idle();
    }

    static String last() {
        // Gives null before any script has been evaluated.
        return CALLS.isEmpty() ? null : CALLS.get(CALLS.size() - 1);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // A substring match, so text can be any part of a logged message.
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
