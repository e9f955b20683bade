// Stand-in for Google Mobile Ads (not served here): MobileAds only records what the app passes in;
// nothing is contacted.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private static volatile boolean sInitialized;
    private static volatile String sAppId;
    private static volatile RequestConfiguration sRequestConfiguration;

    private MobileAds() {
    }

    /** Records the app id. Never throws. */
    public static void initialize(Context context, String appId) {
        sAppId = appId;
        sInitialized = true;
    }

    /** Records the configuration. Never throws. */
    public static void setRequestConfiguration(RequestConfiguration configuration) {
        sRequestConfiguration = configuration;
    }
}
