/*
 * All storage goes through the default SharedPreferences. Every write uses commit, so it reaches
 * disk before returning and blocks the calling thread. The device helpers read system services,
 * Build fields or the file system and return plain values for reports. Several of them ignore
 * their Context, and getTotalRam uses the application instance instead.
 */
package com.lanvafen.v8launcher;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

/**
 * Helpers over the default SharedPreferences, the first-run flag and install time, and the device
 * facts that the reports send.
 */
public class Prefs {

    private static SharedPreferences sp(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        return sp(context).getBoolean(key, def);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        sp(context).edit().putBoolean(key, value).commit();
    }

    public static int getInt(Context context, String key, int def) {
        return sp(context).getInt(key, def);
    }

    public static void putInt(Context context, String key, int value) {
        sp(context).edit().putInt(key, value).commit();
    }

    public static String getString(Context context, String key, String def) {
        return sp(context).getString(key, def);
    }

    public static void putString(Context context, String key, String value) {
        sp(context).edit().putString(key, value).commit();
    }

    /**
     * Defaults to true, so a fresh install reads as a first run until setFirstRun(false) is
     * called.
     */
    public static boolean isFirstRun(Context context) {
        return getBoolean(context, "first_run", true);
    }

    public static void setFirstRun(Context context, boolean firstRun) {
        putBoolean(context, "first_run", firstRun);
    }

    /**
     * The time of the first call, stored then and returned ever after.
     */
    public static long getInstallTime(Context context) {
        long time = sp(context).getLong("install_time", 0);
        // Zero means nothing stored yet, so the first call saves the current time in milliseconds
        // and later calls return that same value.
        if (time == 0) {
            time = System.currentTimeMillis();
            sp(context).edit().putLong("install_time", time).commit();
        }
        return time;
    }

    public static String getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Pixels in the current orientation, e.g. a 1080 by 1920 portrait screen gives
        // "1080x1920".
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    public static long getTotalRam() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) LaucherApplication.getInstance()
                .getSystemService(Context.ACTIVITY_SERVICE);
        am.getMemoryInfo(info);
        // Total memory in bytes, as ActivityManager reports it.
        return info.totalMem;
    }

    public static String getExtraInfo(Context context) {
        // E.g. manufacturer M and model X1 give "M X1".
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getDefaultHome(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // MATCH_DEFAULT_ONLY asks for the activity that would take the home intent without a
        // chooser; the method returns an empty string when nothing resolves.
        ResolveInfo info = context.getPackageManager().resolveActivity(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return info == null || info.activityInfo == null ? "" : info.activityInfo.packageName;
    }

    public static boolean isWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // False with no active network, and for any network type other than Wi-Fi.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isRooted() {
        // True as soon as an su file is found in one of these folders, checked in this order.
        for (String dir : new String[]{"/system/bin/", "/system/xbin/", "/sbin/", "/su/bin/"}) {
            if (new File(dir + "su").exists()) {
                return true;
            }
        }
        return false;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getAppVersion(Context context) {
        try {
            // The manifest's versionName; empty string if the package cannot be found.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getIpAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // A 4-byte address is IPv4, so IPv6 and loopback addresses are skipped, and
                    // the first match in enumeration order wins.
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
        }
        // Reached when no address matches or when anything throws, including a null interface list
        // passed to Collections.list.
        return "";
    }

    public static String getLanguage(Context context) {
        // The JVM default locale's language code, e.g. "en"; context is not used.
        return Locale.getDefault().getLanguage();
    }
}
