/* Stand-in for the Google Mobile Ads SDK, which no registry here serves: no ad service is reached. */
package com.google.android.gms.ads;

import android.content.Context;

/** A banner of the given width in dp and a fixed height of 50 dp. */
public class AdSize {
    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // The height is fixed at 50 dp here; the real SDK derives it from the screen.
        return new AdSize(width, 50);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
