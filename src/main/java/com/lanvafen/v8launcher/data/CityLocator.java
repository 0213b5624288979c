/*
 * Stores two cities in preferences under the keys city and country: plain for the user's saved
 * city, and with the prefix located_ for the server's answer. requestLocation fetches the location
 * URL on a new thread and saves city and country from the JSON reply. It then signals the given
 * handler, whose thread can read the located city.
 */
package com.lanvafen.v8launcher.data;

import android.content.Context;
import android.os.Handler;

import com.lanvafen.v8launcher.ApiUrls;
import com.lanvafen.v8launcher.HttpUtil;
import com.lanvafen.v8launcher.LaucherApplication;
import com.lanvafen.v8launcher.Prefs;

import org.json.JSONException;
import org.json.JSONObject;

/** The saved city and the city the server locates by the caller's address, both kept in preferences. */
public class CityLocator {
    /** A city and its country; a field is null when unknown. */
    public static class City {
        public String city, country;
    }

    private static final CityLocator INSTANCE = new CityLocator();

    public static CityLocator getInstance() {
        return INSTANCE;
    }

    /** Asks the server on a new thread, keeps its answer as the located city, then sends what (also when no answer came). */
    public void requestLocation(final Handler handler, final int what) {
        new Thread() {
            public void run() {
                String result = HttpUtil.get(ApiUrls.getLocationUrl());
                if (result != null) {
                    try {
                        JSONObject jo = new JSONObject(result);
                        // A missing key gives null, and putString with null removes the key, so
                        // load reads it back as null.
                        save(LaucherApplication.getInstance(), "located_",
                                jo.optString("city", null), jo.optString("country", null));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Sent on every path, even after a failed request, so the receiver must allow for
                // null fields.
                handler.sendEmptyMessage(what);
            }
        }.start();
    }

    public City getSavedCity(Context context) {
        return load(context, "");
    }

    public City getLocatedCity(Context context) {
        return load(context, "located_");
    }

    public void saveCity(Context context, String city, String country) {
        save(context, "", city, country);
    }

    /**
     * Always returns a City; its fields are null when nothing is stored.
     */
    private static City load(Context context, String prefix) {
        City c = new City();
        c.city = Prefs.getString(context, prefix + "city", null);
        c.country = Prefs.getString(context, prefix + "country", null);
        return c;
    }

    private static void save(Context context, String prefix, String city, String country) {
        // Each field is committed separately, and a null value removes its key.
        Prefs.putString(context, prefix + "city", city);
        Prefs.putString(context, prefix + "country", country);
    }
}
