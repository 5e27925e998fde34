/*
 * Stand-in for Google Mobile Ads' InterstitialAd. load() answers on the main thread; show() reports
 * onAdShowedFullScreenContent, onAdImpression and the paid event, then the ad stays on screen until the
 * user (a test, through MobileAds.clickAd/closeAd) taps or closes it. A second show fails (code 1, reused).
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

public class InterstitialAd extends MobileAds.Showable {
    private InterstitialAd(String adUnitId) {
        super("interstitial", adUnitId);
    }

    /**
     * Context and request are ignored, unlike the SDK; only failLoads decides.
     */
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        MobileAds.log.add("load interstitial " + adUnitId);
        final LoadAdError error = failureFor(adUnitId);
        post(() -> {
            if (error != null) callback.onAdFailedToLoad(error);
            else callback.onAdLoaded(new InterstitialAd(adUnitId));
        });
    }

    public void show(Activity activity) {
        present(null);
    }
}
