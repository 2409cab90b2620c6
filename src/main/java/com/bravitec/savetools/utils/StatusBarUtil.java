/*
 * Makes an activity's status bar transparent and lets the layout draw behind it, so the page's top
 * view must leave room for the bar.
 */
package com.bravitec.savetools.utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;

/**
 * 状态栏透明，内容延伸到状态栏下
 */
public class StatusBarUtil {

    public static void setTranslucentStatusBar(Activity activity) {
        Window window = activity.getWindow();
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(Color.TRANSPARENT);
    }
}
