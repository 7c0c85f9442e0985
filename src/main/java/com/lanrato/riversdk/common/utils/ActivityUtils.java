package com.lanrato.riversdk.common.utils;

import android.app.Activity;

public class ActivityUtils {

    /**
     * Whether the activity can still host a dialog.
     */
    public static boolean isAvailable(Activity activity) {
        // Null gives false before either state is read.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
