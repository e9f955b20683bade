/*
 * Watches every activity of the application through lifecycle callbacks, counting the started ones
 * to tell a real return from the background from a rotation or a cold start. On such a return,
 * showAdIfAvailable checks the ad switches and ids, loads a fresh app-open ad and shows it on the
 * activity that just started. The flags isShowingAd, adDialog and adActivity are shared between
 * the load callback, the ad's content callback and onActivityDestroyed. The constructor must run
 * once with the application so that the callbacks arrive at all.
 */
package com.quavidor.pdf.manager.pdf.reader.ads;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AppOpenAd;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.quavidor.pdf.manager.pdf.reader.PDFManagerApplication;
import com.quavidor.pdf.manager.pdf.reader.utility.Constants;

import java.util.HashSet;
import java.util.Set;

/**
 * Shows an AdMob app-open ad when the app comes back to the foreground, i.e. when the first
 * activity starts again after every activity had been stopped. The cold start shows none (the
 * main menu shows its own full-screen ad), and a configuration change is not a return.
 */
public class AppOpenManager implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "AppOpenManager";

    private final PDFManagerApplication myApplication;
    private Activity currentActivity;
    // Activities between onStart and onStop; empty means the app is in the background.
    private final Set<Activity> startedActivities = new HashSet<Activity>();
    private boolean wasInBackground = false;
    private boolean isShowingAd = false;
    // The ad on screen and the activity it sits on, so it can be closed with that activity.
    private Dialog adDialog;
    private Activity adActivity;

    public AppOpenManager(PDFManagerApplication myApplication) {
        this.myApplication = myApplication;
        try {
            // If registration fails, the failure is only logged and no callback ever arrives, so
            // no app-open ad is shown.
            myApplication.registerActivityLifecycleCallbacks(this);
        } catch (Exception e) {
            Log.e(TAG, "cannot register lifecycle callbacks", e);
        }
    }

    private void showAdIfAvailable(final Activity activity) {
        try {
            // Skips while an ad is already up, during the splash screen, or after ads were removed
            // by purchase.
            if (activity == null || activity.isFinishing() || isShowingAd
                    || Constants.isShplashScreen || PDFManagerApplication.getAdRemoved()) {
                return;
            }
            String platform = PDFManagerApplication.getShowPlateformAd(myApplication);
            if (!Constants.ADMOB_AD_KEY.equalsIgnoreCase(platform)) {
                return;
            }
            String adId = PDFManagerApplication.getAppOpenAdId(myApplication);
            if (TextUtils.isEmpty(adId)) {
                Log.d(TAG, "no app open ad id");
                return;
            }
            // A new ad is requested on each return, and the answer arrives later, after
            // onActivityStarted has returned.
            AppOpenAd.load(myApplication, adId, new AdRequest.Builder().build(),
                    new AppOpenAd.LoadCallback() {
                        @Override
                        public void onAdLoaded(AppOpenAd ad) {
                            // Checked again because the activity may have finished, or another ad
                            // may have appeared, while the ad was loading.
                            if (activity.isFinishing() || isShowingAd) {
                                return;
                            }
                            ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdShowedFullScreenContent() {
                                    isShowingAd = true;
                                }

                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    // Clearing the flag here lets the next return to the
                                    // foreground show an ad again.
                                    isShowingAd = false;
                                    adDialog = null;
                                    adActivity = null;
                                }
                            });
                            // The returned dialog is kept together with its activity, so
                            // onActivityDestroyed can close it if that activity goes first.
                            Dialog dialog = ad.show(activity);
                            if (dialog != null) {
                                adDialog = dialog;
                                adActivity = activity;
                            }
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError error) {
                            Log.d(TAG, "app open ad not loaded: " + error.getMessage());
                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, "showAdIfAvailable", e);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
        // Computed before the add, so only the first activity to start after a background stop
        // counts. Example: A stops, the set is empty and wasInBackground is true; A starts,
        // returning is true and an ad is requested. At cold start wasInBackground is still false,
        // so no ad is shown.
        boolean returning = startedActivities.isEmpty() && wasInBackground;
        startedActivities.add(activity);
        if (returning) {
            // Reset at once, so a second activity starting right after does not request another
            // ad.
            wasInBackground = false;
            showAdIfAvailable(currentActivity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities.remove(activity);
        // A rotation stops and restarts the activity without leaving the app.
        if (startedActivities.isEmpty() && !activity.isChangingConfigurations()) {
            wasInBackground = true;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Also removed here, so an activity destroyed without a matching stop cannot keep the set
        // from ever becoming empty.
        startedActivities.remove(activity);
        if (currentActivity == activity) {
            currentActivity = null;
        }
        if (adActivity == activity && adDialog != null) {
            try {
                adDialog.dismiss();
            } catch (Exception e) {
                Log.e(TAG, "cannot close the app open ad", e);
            }
            // Reset by hand because onAdDismissedFullScreenContent may never come once the dialog
            // is closed this way.
            isShowingAd = false;
            adDialog = null;
            adActivity = null;
        }
    }
}
