package garvilin.com.ads;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Loads the interstitial and banner ads of the free version. A slot number ties the load and
 * markAdShown calls of one screen together.
 */
public class AdHelper {

    public static void loadInterstitial(Context context, InterstitialAd interstitialAd, int slot) {
        if (!interstitialAd.isLoaded() && !interstitialAd.isLoading()) {
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Records when the slot's interstitial was last shown.
     */
    public static void markAdShown(Context context, int slot) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("ad_shown_time_" + slot, System.currentTimeMillis()).apply();
    }

    public static void showBanner(View adViewParent) {
        AdView adView = (AdView) adViewParent.findViewById(AttrRes.Attr.adView);
        adView.loadAd(new AdRequest.Builder().build());
        adViewParent.setVisibility(View.VISIBLE);
    }
}
