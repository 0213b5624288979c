/*
 * A single eagerly created instance for the whole process holds the home activity's active flag,
 * which callers set through setActive.
 */
package com.lanvafen.v8launcher.data;

/** Holds whether the home activity is active. */
public class LauncherState {
    private static final LauncherState INSTANCE = new LauncherState();
    private boolean active;

    public static LauncherState getInstance() {
        return INSTANCE;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
