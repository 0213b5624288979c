/*
 * Relays notification counts from the notification callbacks to one UI Handler. register stores
 * the handler and message code, and each posted or removed event becomes a Badge message queued to
 * that handler. Events that arrive before register are dropped, because send does nothing while
 * the handler is null.
 */
package com.lanvafen.v8launcher.data;

import android.content.Context;
import android.os.Handler;

/** Passes each package's notification count to the registered handler as a Badge. */
public class NotificationCounter {
    /** A package's notification count. */
    public static class Badge {
        public String packageName;
        public int count;
    }

    private static final NotificationCounter INSTANCE = new NotificationCounter();
    private Handler handler;
    private int what;

    public static NotificationCounter getInstance() {
        return INSTANCE;
    }

    /**
     * Replaces any earlier handler, so only the latest registration receives messages.
     */
    public synchronized void register(Context context, Handler handler, int what) {
        this.handler = handler;
        this.what = what;
    }

    /**
     * Posted and removed events both carry the package's absolute count, so both just forward it.
     */
    public void onPosted(int count, String pkg) {
        send(count, pkg);
    }

    public void onRemoved(int count, String pkg) {
        send(count, pkg);
    }

    /**
     * Synchronized with register so that handler and what are read as a pair. obtainMessage
     * carries the Badge as the message object, and sendToTarget queues it on the handler's looper.
     */
    private synchronized void send(int count, String pkg) {
        if (handler != null) {
            Badge badge = new Badge();
            badge.packageName = pkg;
            badge.count = count;
            handler.obtainMessage(what, badge).sendToTarget();
        }
    }
}
