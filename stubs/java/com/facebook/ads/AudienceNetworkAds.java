// Stand-in for Facebook Audience Network (not served here): initialize() only records that it was
// called; nothing is contacted.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {

    private static volatile boolean sInitialized;

    private AudienceNetworkAds() {
    }

    public static void initialize(Context context) {
        sInitialized = true;
    }
}
