/*
 * Bridges a WebView page and Java: the page calls callAndroid with a name and a message, the
 * public static Tools method of that name runs on the UI thread, and any non-null result goes back
 * through callJs as JSON handed to MainActivity.self. Lookup matches by name, taking the first
 * static match.
 */
package meng52;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.json.JSONObject;

/**
 * html 与 java 层的桥: 页面调 callAndroid, java 用 callJs 回传
 */
public class BindingJs {

    private static final String TAG = "BindingJs";

    /**
     * The activity whose UI thread runs every bridge call.
     */
    private Activity mActivity;

    public BindingJs(Activity activity) {
        mActivity = activity;
    }

    /**
     * 在 UI 线程执行 Tools 中同名的 public static 方法, 有返回值时以同名回传页面
     */
    @JavascriptInterface
    public void callAndroid(final String funName, final String msg) {
        // JavaScript interface calls arrive off the UI thread, so the work is posted to it.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Method method = findMethod(funName);
                if (method == null) {
                    Log.w(TAG, "callAndroid: no such function " + funName);
                    return;
                }
                try {
                    // A method with no parameters is called without msg. Any other is called with
                    // msg as its only argument.
                    Object value = method.getParameterTypes().length == 0 ? method.invoke(null) : method.invoke(null, msg);
                    // A null result, as from a void method, sends nothing back to the page.
                    if (value != null) {
                        callJs(funName, value);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "callAndroid: " + funName, e);
                }
            }
        });
    }

    private static Method findMethod(String funName) {
        for (Method method : Tools.class.getMethods()) {
            if (method.getName().equals(funName) && Modifier.isStatic(method.getModifiers())) {
                return method;
            }
        }
        return null;
    }

    /**
     * 以 {"funName": funName, "data": value} 调用页面的 fromAndroidCall
     */
    public static void callJs(String funName, Object value) {
        try {
            JSONObject json = new JSONObject();
            json.put("funName", funName);
            json.put("data", value);
            MainActivity.self.callJs(json.toString());
        } catch (Exception e) {
            Log.e(TAG, "callJs: " + funName, e);
        }
    }
}
