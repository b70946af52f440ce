// Stand-in for the old Google AdMob SDK (com.google.ads), which can't be had: only the members
// this app calls. No ad network is contacted; see README.md.
package com.google.ads;

/**
 * An ad's size in density-independent pixels.
 */
public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
