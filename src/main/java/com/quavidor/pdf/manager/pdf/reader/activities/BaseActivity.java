/*
 * Fetches ad settings from Firebase Remote Config each time a subclass activity is created, and
 * copies them into PDFManagerApplication's preferences. onCreate applies config settings and
 * in-app defaults, then loadMyAdIds starts a fetch. When the fetch completes, the platform name
 * selects a second config key whose value is a JSON object of that platform's ad ids. The parsed
 * ids are kept in fields and saved, and the AdMob SDK is initialized only when AdMob is the chosen
 * platform.
 */
package com.quavidor.pdf.manager.pdf.reader.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.quavidor.pdf.manager.pdf.reader.PDFManagerApplication;
import com.quavidor.pdf.manager.pdf.reader.R;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import static com.quavidor.pdf.manager.pdf.reader.utility.Constants.ADMOB_AD_KEY;
import static com.quavidor.pdf.manager.pdf.reader.utility.Constants.APP_OPEN_AD_KEY;
import static com.quavidor.pdf.manager.pdf.reader.utility.Constants.BANNER_AD_KEY;
import static com.quavidor.pdf.manager.pdf.reader.utility.Constants.INTERSIAL_AD_KEY;
import static com.quavidor.pdf.manager.pdf.reader.utility.Constants.NATIVE_AD_KEY;
import static com.quavidor.pdf.manager.pdf.reader.utility.Constants.PREF_PLAY_URL;
import static com.quavidor.pdf.manager.pdf.reader.utility.Constants.PREF_SHOW_PLAYURL;
import static com.quavidor.pdf.manager.pdf.reader.utility.Constants.SHOW_PLATEFORM_AD_KEY;
import static com.quavidor.pdf.manager.pdf.reader.utility.Constants.UNIT_AD_KEY;

public class BaseActivity extends Activity {

    /**
     * These fields keep their values across fetches in the same activity, and start as null before
     * the first one.
     */
    public String unitId;
    String nativeAd, bannerAd, intersialAd, showPlayUrl, showPlateForm, playUrl;
    private String appopenAd;
    FirebaseRemoteConfig mFirebaseRemoteConfig;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        // Defaults from the XML resource apply until fetched values are activated, and for any key
        // that is absent.
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_confing_defaults);

        loadMyAdIds();
    }

    public void loadMyAdIds() {

        // A minimum fetch interval of 0 asks for fresh values rather than cached ones. The
        // listener runs on failure as well as on success, since the task is never checked.
        mFirebaseRemoteConfig.fetch(0).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // fetchAndActivate is asynchronous and its result is not awaited. The getString
                // calls below therefore read the values already active at this moment: an earlier
                // activation or the defaults.
                mFirebaseRemoteConfig.fetchAndActivate();
                showPlateForm = mFirebaseRemoteConfig.getString(SHOW_PLATEFORM_AD_KEY);
                // The platform name is itself used as a key. For example, if SHOW_PLATEFORM_AD_KEY
                // holds X, the value stored under key X is read as the JSON of ad ids.
                String activeAdIds = mFirebaseRemoteConfig.getString(showPlateForm);
                playUrl = mFirebaseRemoteConfig.getString(PREF_PLAY_URL);
                showPlayUrl = mFirebaseRemoteConfig.getString(PREF_SHOW_PLAYURL);
                Log.d("Data", "onComplete: ====>"+showPlateForm+ " "+activeAdIds+" "+playUrl+" "+showPlayUrl);
                // If the value is empty or fails to parse, the fields keep their previous values,
                // and those are what get saved below. JSONObject.getString throws at the first
                // missing key, so ids read before that key are updated and later ones are not.
                if (!TextUtils.isEmpty(activeAdIds)) {
                    try {
                        JSONObject jsonObject = new JSONObject(activeAdIds);
                        unitId = jsonObject.getString(UNIT_AD_KEY);
                        nativeAd = jsonObject.getString(NATIVE_AD_KEY);
                        bannerAd = jsonObject.getString(BANNER_AD_KEY);
                        intersialAd = jsonObject.getString(INTERSIAL_AD_KEY);
                        appopenAd = jsonObject.getString(APP_OPEN_AD_KEY);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Saving a null id removes its preference key, so the matching getter then returns
                // "".
                PDFManagerApplication.setShowPlateformAd(BaseActivity.this, showPlateForm);
                PDFManagerApplication.setAdMobUnitId(BaseActivity.this, unitId);
                PDFManagerApplication.setBannerAdId(BaseActivity.this, bannerAd);
                PDFManagerApplication.setIntersialAdId(BaseActivity.this, intersialAd);
                PDFManagerApplication.setNativeAdId(BaseActivity.this, nativeAd);
                PDFManagerApplication.setAppOpenAdId(BaseActivity.this, appopenAd);
                PDFManagerApplication.setShowPlay(BaseActivity.this, showPlayUrl);
                PDFManagerApplication.setPlayUrl(BaseActivity.this, playUrl);

                // Remote Config returns an empty string for unknown keys, so showPlateForm is not
                // null here. The comparison ignores case.
                if (showPlateForm.equalsIgnoreCase(ADMOB_AD_KEY)){
                    MobileAds.initialize(BaseActivity.this, unitId);
                    // Ad requests from the listed test device receive test ads.
                    RequestConfiguration configuration =
                            new RequestConfiguration.Builder()
                                    .setTestDeviceIds(Arrays.asList("7F2DFB1E557933DC1BE9C27F1818C7B2"))
                                    .build();
                    MobileAds.setRequestConfiguration(configuration);
                }
            }
        });
    }
}
