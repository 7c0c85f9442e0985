package com.lanrato.riversdk.common.utils;

import android.content.Context;

public class ResourceUtils {

    /**
     * The app's string resource of that name, "" where there is none.
     */
    public static String getString(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // An id of 0 means no such string; passing 0 to getString would throw.
        return id == 0 ? "" : context.getString(id);
    }
}
