package com.lanrato.riversdk.core;

import android.app.Activity;

/**
 * Knows the activity in front, as RiverSDKApi's lifecycle calls last told it.
 */
public class RiverSDKApplicationProxy {

    /**
     * Null until a lifecycle call sets it, and again after the current activity is destroyed.
     */
    private static Activity currentActivity;

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Package-private, so only RiverSDKApi's lifecycle calls set it.
     */
    static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }
}
