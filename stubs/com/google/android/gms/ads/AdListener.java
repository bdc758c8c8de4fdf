// Ads are not rebuilt: plain stand-in for the ad listener; the screens override onAdClosed.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
