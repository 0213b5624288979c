/*
 * Turns system notification callbacks into broadcasts inside this app. For both posted and removed
 * events it counts the active notifications of the same package. It then broadcasts the action
 * with that count and the package name.
 */
package com.lanvafen.v8launcher.service;

import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/** Broadcasts each posted or removed notification with its package's number of active notifications. */
public class NotificationListenService extends NotificationListenerService {
    public static final String ACTION_POSTED = "com.lanvafen.v8launcher.action.NOTIFICATION_POSTED";
    public static final String ACTION_REMOVED = "com.lanvafen.v8launcher.action.NOTIFICATION_REMOVED";
    public static final String ACTION_REFRESH = "com.lanvafen.v8launcher.action.NOTIFICATION_REFRESH";
    public static final String EXTRA_COUNT = "count";
    public static final String EXTRA_PACKAGE = "package";

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        send(ACTION_POSTED, sbn.getPackageName());
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        send(ACTION_REMOVED, sbn.getPackageName());
    }

    private void send(String action, String pkg) {
        int count = 0;
        // The count is recomputed from the whole active list each time, so a repeated or missed
        // event still yields the current total. A null list counts as 0.
        StatusBarNotification[] active = getActiveNotifications();
        if (active != null) {
            for (StatusBarNotification n : active) {
                // Example: two active chat notifications give 2; once one is cancelled, the
                // removal event gives 1.
                if (pkg.equals(n.getPackageName())) {
                    count++;
                }
            }
        }
        // setPackage limits delivery to receivers in this app.
        sendBroadcast(new Intent(action).setPackage(getPackageName())
                .putExtra(EXTRA_COUNT, count).putExtra(EXTRA_PACKAGE, pkg));
    }
}
