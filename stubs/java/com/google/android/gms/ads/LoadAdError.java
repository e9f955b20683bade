// Stand-in for Google Mobile Ads (not served here): the reason a stand-in ad did not load.
package com.google.android.gms.ads;

public class LoadAdError {

    private final String message;

    public LoadAdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
