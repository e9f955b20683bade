// Stand-in for Facebook Audience Network (not served here): a banner view that, once loaded with
// a placement id, shows a light-grey "Ad" box. It never reaches a network.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {

    private final String placementId;
    private final AdSize adSize;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        this.adSize = adSize != null ? adSize : AdSize.BANNER_HEIGHT_50;
    }

    /** Loads at once and locally; without a placement id nothing is shown. */
    public void loadAd() {
        if (TextUtils.isEmpty(placementId)) {
            Log.w("AdView", "loadAd: no placement id, nothing loaded");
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
                adSize.getHeight(), getResources().getDisplayMetrics()));
        removeAllViews();
        addView(box, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    }
}
