/*
 * run reads the secure setting that lists the enabled notification listeners, and opens the system
 * screen for granting access when this package is absent.
 */
package com.lanvafen.v8launcher;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * Work done once after the home screen first loads: asks for notification access, which
 * NotificationListenService needs before badges can flow.
 */
public class StartupTasks {
    /**
     * Static, so the check runs at most once per process.
     */
    private static boolean done;

    public static void run(Context context) {
        if (done) {
            return;
        }
        done = true;
        String listeners = Settings.Secure.getString(context.getContentResolver(),
                "enabled_notification_listeners");
        if (listeners == null || !listeners.contains(context.getPackageName())) {
            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            // Required when context is not an activity, such as the application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
