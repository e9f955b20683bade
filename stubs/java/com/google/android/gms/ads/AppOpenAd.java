// Stand-in for Google Mobile Ads (not served here): an app-open ad that "loads" at once on the
// device and whose show() puts a plain "Ad" placeholder Dialog on the activity.
package com.google.android.gms.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;

public class AppOpenAd {

    private final String adUnitId;
    private FullScreenContentCallback callback;

    private AppOpenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Completes before returning: onAdLoaded with an ad unit id, onAdFailedToLoad without. */
    public static void load(Context context, String adUnitId, AdRequest request, LoadCallback callback) {
        if (callback == null) {
            return;
        }
        if (TextUtils.isEmpty(adUnitId)) {
            callback.onAdFailedToLoad(new LoadAdError("Ad unit id is empty"));
        } else {
            callback.onAdLoaded(new AppOpenAd(adUnitId));
        }
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /** Shows the placeholder dialog; returns it, or null when the activity cannot show it. */
    public Dialog show(Activity activity) {
        return AdPlaceholder.showDialog(activity, "App open ad", adUnitId, callback);
    }

    public abstract static class LoadCallback {
        public void onAdLoaded(AppOpenAd ad) {
        }

        public void onAdFailedToLoad(LoadAdError error) {
        }
    }
}
