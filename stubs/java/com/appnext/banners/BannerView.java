// Stand-in for the Appnext banners SDK (not served here): a banner view usable from XML that,
// once loaded with a placement id, shows a light-grey "Ad" box. It never reaches a network.
package com.appnext.banners;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BannerView extends FrameLayout {

    private static final int HEIGHT_DP = 50;

    private String placementId;

    public BannerView(Context context) {
        super(context);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    /** Loads at once and locally; without a placement id nothing is shown. */
    public void loadAd() {
        if (TextUtils.isEmpty(placementId)) {
            Log.w("BannerView", "loadAd: no placement id, nothing loaded");
            return;
        }
        TextView box = new TextView(getContext());
        box.setText("Ad");
        box.setGravity(Gravity.CENTER);
        box.setTextColor(Color.rgb(0x66, 0x66, 0x66));
        box.setBackgroundColor(Color.rgb(0xDD, 0xDD, 0xDD));
        box.setContentDescription("Banner ad");
        box.setTag(placementId);
        int height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                HEIGHT_DP, getResources().getDisplayMetrics()));
        removeAllViews();
        addView(box, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    }
}
