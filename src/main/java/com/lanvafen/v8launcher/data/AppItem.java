/*
 * Holds one launchable activity's label, icon, category and home-screen place.
 */
package com.lanvafen.v8launcher.data;

import android.graphics.drawable.Drawable;

/** A launchable activity shown on the home screen; screen and position -1 mean no saved place. */
public class AppItem {
    /** The launcher's own package, whose Themes entry carries the new-theme badge. */
    public static String badgePackage;
    public String title, packageName, activityName;
    public Drawable icon;
    public int category;
    public int screen = -1, position = -1;

    /**
     * Identity used in the saved layout and for duplicate checks, e.g. "pkg/pkg.Main".
     */
    String key() {
        return packageName + "/" + activityName;
    }
}
