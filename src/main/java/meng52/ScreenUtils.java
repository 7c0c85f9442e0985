/*
 * Puts an activity into sticky immersive full screen and applies it again whenever its window
 * regains focus.
 */
package meng52;

import android.app.Activity;
import android.view.View;

public class ScreenUtils {

    /**
     * 沉浸式全屏，隐藏底部虚拟导航键
     */
    public static void hideNavigationBar(Activity activity) {
        // STICKY lets a swipe show the bars for a moment, and the LAYOUT flags keep content sized
        // as if the bars were hidden.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * 窗口重新获得焦点时再次隐藏导航键
     */
    public static void onWindowFocusChanged(Activity activity, boolean hasFocus) {
        if (hasFocus) {
            hideNavigationBar(activity);
        }
    }
}
