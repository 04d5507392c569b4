/*
 * Stand-in for the ads SDK's AdSize (play-services-ads is not served): the banner size the app
 * asks for, in density-independent pixels.
 */
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(50);

    private final int height;

    private AdSize(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }
}
