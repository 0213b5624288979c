/*
 * Holds one process-wide tracker, created eagerly, that getInstance always returns; setCurrent
 * replaces the stored activity.
 */
package com.lanvafen.v8launcher;

import android.app.Activity;

/**
 * Keeps the activity that resumed last.
 */
public class ActivityTracker {
    private static final ActivityTracker INSTANCE = new ActivityTracker();
    private Activity current;

    public static ActivityTracker getInstance() {
        return INSTANCE;
    }

    public void setCurrent(Activity activity) {
        current = activity;
    }
}
