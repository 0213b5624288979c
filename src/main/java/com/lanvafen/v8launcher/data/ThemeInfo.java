/*
 * Mutable record of one online theme entry with public fields. breviaries starts as an empty list
 * rather than null.
 */
package com.lanvafen.v8launcher.data;

import java.util.ArrayList;

/** One theme of the online list. */
public class ThemeInfo {
    public String id, name, banner, description, theme, show, size, version, localImageUri;
    public int likeCount, downloadCount;
    public ArrayList<String> breviaries = new ArrayList<String>();
}
