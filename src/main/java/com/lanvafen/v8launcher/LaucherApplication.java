/*
 * onCreate stores the application as the static instance that ApiUrls, Prefs, AppManager and
 * others read, so those calls need the app to have started. It also hands the same context to
 * Analytics.
 */
package com.lanvafen.v8launcher;

import android.app.Application;

/**
 * The application: gives the app context to classes that have none and keeps the reset flag.
 */
public class LaucherApplication extends Application {
    private static LaucherApplication instance;
    private boolean reset;

    public static LaucherApplication getInstance() {
        return instance;
    }

    public void setReset(boolean reset) {
        this.reset = reset;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Analytics.context = this;
    }
}
