/*
 * Each loadAdSource call fetches the ad source URL on a new thread and parses enabled and position
 * from the JSON reply. It passes them to AdConfig.save with the application context. The volatile
 * ready flag is set at the end whatever the outcome, so other threads see the change.
 */
package com.lanvafen.v8launcher.data;

import android.content.Context;

import com.lanvafen.v8launcher.ApiUrls;
import com.lanvafen.v8launcher.HttpUtil;
import com.lanvafen.v8launcher.data.ad.AdConfig;

import org.json.JSONException;
import org.json.JSONObject;

/** Fetches the ad source and stores its answer in AdConfig. */
public class AdManager {
    private static final AdManager INSTANCE = new AdManager();
    private volatile boolean ready;

    public static AdManager getInstance() {
        return INSTANCE;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /** Fetches on a new thread; a failed fetch keeps the stored answer. Ready once done. */
    public void loadAdSource(Context context) {
        // The application context is kept so that the thread does not hold on to the caller's
        // activity.
        final Context app = context.getApplicationContext();
        new Thread() {
            public void run() {
                String result = HttpUtil.get(ApiUrls.getAdSourceUrl());
                if (result != null) {
                    try {
                        JSONObject jo = new JSONObject(result);
                        // A missing enabled key throws and skips the save; a missing position
                        // becomes 0.
                        AdConfig.save(app, jo.getBoolean("enabled"), jo.optInt("position"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                ready = true;
            }
        }.start();
    }
}
