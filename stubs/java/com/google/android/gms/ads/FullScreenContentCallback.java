// Stand-in for Google Mobile Ads (not served here): told when a stand-in full-screen placeholder
// is shown and when it is dismissed.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }
}
