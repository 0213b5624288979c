/*
 * Keeps the last weather line in a volatile field. update reads the saved city, fetches on a
 * background thread, formats the answer and signals the caller's Handler. The handler's side then
 * reads the line back through getWeather. The field is volatile because the fetch thread writes it
 * and the UI thread reads it.
 */
package com.lanvafen.v8launcher.data;

import android.content.Context;
import android.os.Handler;

import com.lanvafen.v8launcher.ApiUrls;
import com.lanvafen.v8launcher.HttpUtil;

import org.json.JSONException;
import org.json.JSONObject;

/** Fetches the saved city's weather for the workspace header. */
public class WeatherUpdater {
    private static final WeatherUpdater INSTANCE = new WeatherUpdater();
    private volatile String weather;

    public static WeatherUpdater getInstance() {
        return INSTANCE;
    }

    /** Does nothing without a saved city; otherwise fetches on a new thread and sends what on an answer. */
    public void update(Context context, final Handler handler, final int what) {
        final String city = CityLocator.getInstance().getSavedCity(context).city;
        if (city == null) {
            return;
        }
        new Thread() {
            public void run() {
                // With no answer the previous weather stays in place and no message is sent.
                String result = HttpUtil.get(ApiUrls.getWeatherUrl(city));
                if (result != null) {
                    try {
                        JSONObject jo = new JSONObject(result);
                        // The field is set before the message is sent, so the handler always sees
                        // the new line. A missing weather or temp key leaves the old line and
                        // sends nothing.
                        weather = jo.getString("weather") + " " + jo.getString("temp") + "\u00b0";
                        handler.sendEmptyMessage(what);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /** For example "Sunny 21°"; null before any answer. */
    public String getWeather() {
        return weather;
    }
}
