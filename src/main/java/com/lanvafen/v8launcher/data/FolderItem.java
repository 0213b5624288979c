/*
 * Mutable record of a folder's title, its apps in order, and the screen and cell that
 * WorkSpace.place writes into it.
 */
package com.lanvafen.v8launcher.data;

import java.util.ArrayList;

/** A home-screen folder holding apps. */
public class FolderItem {
    public String title;
    public ArrayList<AppItem> apps = new ArrayList<AppItem>();
    public int screen = -1, position = -1;
}
