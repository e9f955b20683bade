// Stand-in for Google Mobile Ads (not served here): a banner size in dp, with a simple local rule
// for the "adaptive" size.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Width in dp. */
    public int getWidth() {
        return width;
    }

    /** Height in dp. */
    public int getHeight() {
        return height;
    }

    /**
     * Anchored adaptive banner for the given width in dp. The stand-in uses its own rule: a sixth
     * of the width, kept between 50 and 90 dp.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        int w = width > 0 ? width : BANNER.getWidth();
        int h = Math.max(50, Math.min(90, w / 6));
        return new AdSize(w, h);
    }
}
