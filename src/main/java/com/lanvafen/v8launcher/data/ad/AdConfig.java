/*
 * Persists the ad switch and list slot in preferences. save writes both with the given context.
 * The getters read them back through the application context and return off and position 0 before
 * any save.
 */
package com.lanvafen.v8launcher.data.ad;

import android.content.Context;

import com.lanvafen.v8launcher.LaucherApplication;
import com.lanvafen.v8launcher.Prefs;

/** Whether and at which list position the theme list shows its ad, as the ad source last answered. */
public class AdConfig {
    private static final String ENABLED = "ad_enabled", POSITION = "ad_position";

    public static boolean isEnabled() {
        return Prefs.getBoolean(LaucherApplication.getInstance(), ENABLED, false);
    }

    public static int getAdPosition() {
        return Prefs.getInt(LaucherApplication.getInstance(), POSITION, 0);
    }

    public static void save(Context context, boolean enabled, int position) {
        Prefs.putBoolean(context, ENABLED, enabled);
        Prefs.putInt(context, POSITION, position);
    }
}
