/*
 * Holds the registered date TextView weakly, so a discarded screen's view can be collected. Each
 * update writes the current date in the default locale's full style. A later register replaces the
 * earlier view and fills it at once.
 */
package com.lanvafen.v8launcher.widget;

import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Date;

/** Keeps the workspace's date widget showing today's date. */
public class WidgetUpdater {
    private static WeakReference<TextView> dateView = new WeakReference<TextView>(null);

    public static void register(TextView view) {
        dateView = new WeakReference<TextView>(view);
        update();
    }

    public static void update() {
        TextView view = dateView.get();
        if (view != null) {
            view.setText(DateFormat.getDateInstance(DateFormat.FULL).format(new Date()));
        }
    }
}
