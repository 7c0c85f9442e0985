/*
 * Thin static wrappers over android.util.Log, one per level, passing tag and text unchanged; the
 * varargs info call joins each argument's String.valueOf text with single spaces before logging.
 */
package com.lanrato.riversdk.common.log;

import android.util.Log;

import com.lanrato.riversdk.common.utils.StringUtils;

/**
 * The SDK's log, on android.util.Log.
 */
public class LogHelper {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    /**
     * Logs each argument's text, in order.
     */
    public static void i(String tag, Object... args) {
        StringBuilder builder = new StringBuilder();
        for (Object arg : args) {
            builder.append(StringUtils.objectToString(arg)).append(' ');
        }
        // Each argument is followed by a space and trim drops the last one, so ("a", null, 3) logs
        // "a null 3".
        Log.i(tag, builder.toString().trim());
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
