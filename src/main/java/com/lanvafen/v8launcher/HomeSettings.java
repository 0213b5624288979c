/*
 * Compares this package's name with the package that resolves the home intent by default, as read
 * by Prefs.getDefaultHome.
 */
package com.lanvafen.v8launcher;

/**
 * Whether this app is the system's default home.
 */
public class HomeSettings {

    public static boolean isDefaultHome() {
        LaucherApplication app = LaucherApplication.getInstance();
        return app.getPackageName().equals(Prefs.getDefaultHome(app));
    }
}
