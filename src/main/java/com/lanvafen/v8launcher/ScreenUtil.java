/*
 * Width and height come from Resources.getSystem, so they give the whole display's pixels in the
 * current orientation, independent of any activity. setStatusBarHeight only stores its value in a
 * static field.
 */
package com.lanvafen.v8launcher;

import android.content.res.Resources;

/**
 * Screen size from the display metrics, and the status bar height that Launcher measured.
 */
public class ScreenUtil {
    private static int statusBarHeight;

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static void setStatusBarHeight(int height) {
        statusBarHeight = height;
    }
}
