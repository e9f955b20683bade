// Stand-in for Google Mobile Ads (not served here): a banner view that, once loaded with an ad
// unit id, shows a light-grey "Ad" box of its size. It never reaches a network.
package com.google.android.gms.ads;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private String adUnitId;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /**
     * Loads at once and locally: with an ad unit id the placeholder box is shown; without one
     * nothing is shown and the view stays empty.
     */
    public void loadAd(AdRequest request) {
        if (TextUtils.isEmpty(adUnitId)) {
            Log.w("AdView", "loadAd: no ad unit id, nothing loaded");
            return;
        }
        AdSize size = adSize != null ? adSize : AdSize.BANNER;
        removeAllViews();
        addView(AdPlaceholder.box(getContext(), "Banner ad", adUnitId),
                new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        AdPlaceholder.dp(getContext(), size.getHeight())));
    }

    /** The placeholder is static, so there is nothing to restart. */
    public void resume() {
    }
}
