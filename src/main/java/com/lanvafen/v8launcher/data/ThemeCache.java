/*
 * Combines two separate jobs in one instance. One is an in-memory map of ThemeInfo by id, guarded
 * by the instance lock and lost when the process ends. The other is the built-in theme name,
 * persisted in preferences under current_theme and read fresh on every call.
 */
package com.lanvafen.v8launcher.data;

import com.lanvafen.v8launcher.LaucherApplication;
import com.lanvafen.v8launcher.Prefs;

import java.util.HashMap;

/** Themes by id, plus the current built-in look ("default" or "os9") kept in preferences. */
public class ThemeCache {
    private static final String KEY = "current_theme";
    private static final ThemeCache INSTANCE = new ThemeCache();
    private final HashMap<String, ThemeInfo> themes = new HashMap<String, ThemeInfo>();

    public static ThemeCache getInstance() {
        return INSTANCE;
    }

    public synchronized void put(String id, ThemeInfo theme) {
        themes.put(id, theme);
    }

    public synchronized ThemeInfo get(String id) {
        return themes.get(id);
    }

    public String getCurrentTheme() {
        // Falls back to default when nothing has been stored yet.
        return Prefs.getString(LaucherApplication.getInstance(), KEY, "default");
    }

    /**
     * Toggles the stored value: os9 becomes default, and default or any other value becomes os9.
     * Nothing is redrawn here; WorkSpace.refresh reads the new value when it is called.
     */
    public void switchTheme() {
        Prefs.putString(LaucherApplication.getInstance(), KEY,
                "os9".equals(getCurrentTheme()) ? "default" : "os9");
    }
}
