/*
 * Caches three package names for badge lookups. init must run before the getters, which return
 * null until then. The SMS and dialer entries also stay null when the platform gives no answer.
 */
package com.lanvafen.v8launcher.data;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Telephony;

import com.lanvafen.v8launcher.LaucherApplication;

/** Packages whose icons get badges: the launcher itself, the default SMS app and the dialer. */
public class PackageNames {
    private static String own, sms, dialer;

    public static void init() {
        Context c = LaucherApplication.getInstance();
        // Also publishes the own package as AppItem.badgePackage, the key WorkSpace drops from its
        // counts to hide the Themes badge.
        own = AppItem.badgePackage = c.getPackageName();
        // The default SMS app query exists only from KitKat on, so older systems get null.
        sms = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? Telephony.Sms.getDefaultSmsPackage(c) : null;
        ResolveInfo ri = c.getPackageManager().resolveActivity(new Intent(Intent.ACTION_DIAL), 0);
        // resolveActivity picks the best match for ACTION_DIAL. With no match, or no activity
        // info, the dialer stays null.
        dialer = ri == null || ri.activityInfo == null ? null : ri.activityInfo.packageName;
    }

    public static String getOwnPackage() {
        return own;
    }

    public static String getSmsPackage() {
        return sms;
    }

    public static String getDialerPackage() {
        return dialer;
    }
}
