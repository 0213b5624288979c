/*
 * Static helpers for the theme store's ad service. loadAds fetches and parses a list synchronously
 * in the caller's thread. reportAd posts one action and moves itself to a new thread when called
 * on the main looper. Both identify the device with the id that getDeviceId reads from Prefs.
 */
package com.lanvafen.v8launcher.data;

import android.content.Context;
import android.os.Looper;

import com.lanvafen.v8launcher.ApiUrls;
import com.lanvafen.v8launcher.HttpUtil;
import com.lanvafen.v8launcher.Prefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** The theme store's calls to the ad service, and the device id it reports with. */
public class ThemeDataLoader {

    /** Returns the service's ads, or null when it gives no answer. */
    public static ArrayList<AdItem> loadAds(String deviceId, String appId, String pkg, int count) {
        // A null body is passed on as null, so callers can tell "no answer" from an empty ad list.
        String body = HttpUtil.get(ApiUrls.getAdListUrl(deviceId, appId, pkg, count));
        if (body == null) {
            return null;
        }
        ArrayList<AdItem> ads = new ArrayList<AdItem>();
        try {
            // Expects an object whose ads array holds name, image and link strings. Any missing
            // key or malformed entry makes the whole call return null, not a partial list.
            JSONArray array = new JSONObject(body).getJSONArray("ads");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                AdItem ad = new AdItem();
                ad.name = json.getString("name");
                ad.imageUrl = json.getString("image");
                ad.linkUrl = json.getString("link");
                ads.add(ad);
            }
        } catch (JSONException e) {
            return null;
        }
        return ads;
    }

    /** Posts an ad action (120 picked, 18 shown, 8 clicked); off the main thread when called on it. */
    public static void reportAd(final String deviceId, final AdItem item, final int action) {
        Runnable report = new Runnable() {
            @Override
            public void run() {
                HttpUtil.post(ApiUrls.getAdReportUrl(), new String[] {"deviceId", "name", "action"},
                        new String[] {deviceId, item.name, String.valueOf(action)});
            }
        };
        // On the main looper the post runs on a new thread that nobody waits for. From any other
        // thread it runs inline and blocks the caller until the post returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(report).start();
        } else {
            report.run();
        }
    }

    /**
     * Delegates to Prefs, so the id is whatever Prefs keeps for this context.
     */
    public static String getDeviceId(Context context) {
        return Prefs.getDeviceId(context);
    }
}
