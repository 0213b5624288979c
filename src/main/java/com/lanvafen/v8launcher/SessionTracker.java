/*
 * Each call writes one debug line under the tag SessionTracker, naming the context's class, e.g.
 * "resume ThemeDetailActivity".
 */
package com.lanvafen.v8launcher;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for an analytics service's session tracking: it only logs.
 */
public class SessionTracker {

    public static void onResume(Context context) {
        Log.d("SessionTracker", "resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.d("SessionTracker", "pause " + context.getClass().getSimpleName());
    }
}
