/*
 * Builds each server URL by appending a path to the server_url string resource. The resource is
 * read through the application instance on every call, so LaucherApplication.onCreate must have
 * run first. Query values pass through Uri.encode, so a city or package name holding spaces or an
 * ampersand stays one parameter.
 */
package com.lanvafen.v8launcher;

import android.net.Uri;

import com.switchwin.floss.R;

/**
 * The server's URLs, all built on the string resource server_url, and fixed values sent with the
 * reports.
 */
public class ApiUrls {
    public static final String CHANNEL = "default";
    public static final String HOME_COUNTRY = "China";
    public static final String MARKET_PACKAGE = "com.android.vending";

    /**
     * No separator is added here, so the resource must end with a slash for paths such as
     * theme/check to join correctly.
     */
    private static String base() {
        return LaucherApplication.getInstance().getString(R.string.server_url);
    }

    public static String getThemeCheckUrl() {
        return base() + "theme/check";
    }

    public static String getThemeListUrl() {
        return base() + "theme/list";
    }

    public static String getUploadInfoUrl() {
        return base() + "report/info";
    }

    public static String getDeviceInfoUrl() {
        return base() + "report/device";
    }

    public static String getLocationUrl() {
        return base() + "location";
    }

    public static String getWeatherUrl(String city) {
        return base() + "weather?city=" + Uri.encode(city);
    }

    public static String getAdSourceUrl() {
        return base() + "ad/source";
    }

    /**
     * count is appended unencoded, since an int prints only digits and a minus sign.
     */
    public static String getAdListUrl(String deviceId, String appId, String pkg, int count) {
        return base() + "ad/list?deviceId=" + Uri.encode(deviceId) + "&appId=" + Uri.encode(appId)
                + "&package=" + Uri.encode(pkg) + "&count=" + count;
    }

    public static String getAdReportUrl() {
        return base() + "ad/report";
    }
}
