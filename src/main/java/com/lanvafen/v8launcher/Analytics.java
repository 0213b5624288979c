/*
 * logEvent writes the event to the debug log under the tag Analytics, and the static context is
 * filled by LaucherApplication.onCreate.
 */
package com.lanvafen.v8launcher;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for an analytics service's event log: it only logs.
 */
public class Analytics {
    public static Context context;

    public static void logEvent(Context context, String event) {
        Log.d("Analytics", event);
    }
}
