// Ads are not rebuilt: plain stand-in for the ad request that AdHelper builds and passes to loads.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
