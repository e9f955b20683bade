// Stand-in for Google Mobile Ads (not served here): an empty request object; the stand-in ads
// never leave the device, so it carries nothing.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
