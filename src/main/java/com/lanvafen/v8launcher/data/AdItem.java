/*
 * Holds an ad's name, image URL and link URL in public fields.
 */
package com.lanvafen.v8launcher.data;

/** One ad of the ad service. */
public class AdItem {
    public String name, imageUrl, linkUrl;
}
