package com.quavidor.pdf.manager.pdf.reader.ads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.appnext.banners.BannerView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.quavidor.pdf.manager.pdf.reader.PDFManagerApplication;
import com.quavidor.pdf.manager.pdf.reader.utility.Constants;

/**
 * Loads banners and full-screen ads for the platform stored by BaseActivity ("admob", "facebook"
 * or "appnext"), with the ids stored in PDFManagerApplication. Nothing is shown once the ads have
 * been removed by purchase. None of the public methods throws.
 */
public class LoadAds {

    private static final String TAG = "LoadAds";

    /** Least time between two interstitials, shared by showSplashFullAd and showFullAd. */
    public static final long INTERSTITIAL_INTERVAL_MS = 30 * 1000L;

    private static LoadAds instance;

    // Always the application context, so no activity is kept.
    private final Context context;

    private LoadAds(Context context) {
        this.context = context;
    }

    public static synchronized LoadAds getInstance(Context ctx) {
        Context appContext = ctx.getApplicationContext();
        // The application context is the same for the life of the process; a new one only
        // appears when the application itself was recreated (as in tests).
        if (instance == null || instance.context != appContext) {
            instance = new LoadAds(appContext);
        }
        return instance;
    }

    /** Full-screen ad when the main menu opens or a tool screen is started from it. */
    public void showSplashFullAd(Activity activity) {
        showInterstitial(activity);
    }

    /**
     * Full-screen ad when a picker or result screen opens. Every caller passes 1; the value does
     * not change anything.
     */
    public void showFullAd(int n, Activity activity) {
        showInterstitial(activity);
    }

    /** AdMob banner as wide as the container (or the screen), placed in the container. */
    public void loadAdaptiveBanner(Activity activity, FrameLayout adContainer) {
        try {
            if (activity == null || adContainer == null || PDFManagerApplication.getAdRemoved()) {
                return;
            }
            String bannerId = PDFManagerApplication.getBannerAdId(context);
            if (TextUtils.isEmpty(bannerId)) {
                Log.d(TAG, "no banner id, no AdMob banner");
                return;
            }
            AdView adView = new AdView(activity);
            adView.setAdUnitId(bannerId);
            adView.setAdSize(getAdaptiveSize(activity, adContainer));
            adContainer.removeAllViews();
            adContainer.addView(adView);
            adView.loadAd(new AdRequest.Builder().build());
        } catch (Exception e) {
            Log.e(TAG, "loadAdaptiveBanner", e);
        }
    }

    /** Facebook Audience Network banner (50 dp high), placed in the container. */
    public void loadFacebookBannerAd(LinearLayout bannerContainer) {
        try {
            if (bannerContainer == null || PDFManagerApplication.getAdRemoved()) {
                return;
            }
            String bannerId = PDFManagerApplication.getBannerAdId(context);
            if (TextUtils.isEmpty(bannerId)) {
                Log.d(TAG, "no banner id, no Facebook banner");
                return;
            }
            com.facebook.ads.AdView adView = new com.facebook.ads.AdView(bannerContainer.getContext(),
                    bannerId, com.facebook.ads.AdSize.BANNER_HEIGHT_50);
            bannerContainer.removeAllViews();
            bannerContainer.addView(adView);
            adView.loadAd();
        } catch (Exception e) {
            Log.e(TAG, "loadFacebookBannerAd", e);
        }
    }

    /** Appnext banner into the BannerView from the layout. */
    public void loadAppNextBannerAd(BannerView bannerView) {
        try {
            if (bannerView == null || PDFManagerApplication.getAdRemoved()) {
                return;
            }
            String bannerId = PDFManagerApplication.getBannerAdId(context);
            if (TextUtils.isEmpty(bannerId)) {
                Log.d(TAG, "no banner id, no Appnext banner");
                return;
            }
            bannerView.setPlacementId(bannerId);
            bannerView.loadAd();
        } catch (Exception e) {
            Log.e(TAG, "loadAppNextBannerAd", e);
        }
    }

    /**
     * Loads the stored interstitial and shows it on the activity, at most once per
     * INTERSTITIAL_INTERVAL_MS. Only AdMob full-screen ads exist in this app, so other platforms
     * show none.
     */
    private void showInterstitial(final Activity activity) {
        try {
            if (activity == null || activity.isFinishing() || PDFManagerApplication.getAdRemoved()) {
                return;
            }
            String platform = PDFManagerApplication.getShowPlateformAd(context);
            if (!Constants.ADMOB_AD_KEY.equalsIgnoreCase(platform)) {
                return;
            }
            String interstitialId = PDFManagerApplication.getIntersialAdId(context);
            if (TextUtils.isEmpty(interstitialId)) {
                Log.d(TAG, "no interstitial id, no full-screen ad");
                return;
            }
            long now = System.currentTimeMillis();
            long last = PDFManagerApplication.getLastTimeShowInterstitial(context);
            // A stored time in the future (clock changed) does not block ads.
            if (last <= now && now - last < INTERSTITIAL_INTERVAL_MS) {
                Log.d(TAG, "interstitial shown " + (now - last) + " ms ago, skipped");
                return;
            }
            InterstitialAd.load(context, interstitialId, new AdRequest.Builder().build(),
                    new InterstitialAd.LoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd ad) {
                            if (activity.isFinishing()) {
                                return;
                            }
                            if (ad.show(activity) != null) {
                                PDFManagerApplication.setLastTimeShowInterstitial(context,
                                        System.currentTimeMillis());
                            }
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError error) {
                            Log.d(TAG, "interstitial not loaded: " + error.getMessage());
                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, "showInterstitial", e);
        }
    }

    private AdSize getAdaptiveSize(Activity activity, FrameLayout adContainer) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        float widthPixels = adContainer.getWidth();
        if (widthPixels <= 0) {
            widthPixels = metrics.widthPixels;
        }
        int adWidth = (int) (widthPixels / metrics.density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

}
