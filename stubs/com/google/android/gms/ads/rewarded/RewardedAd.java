/*
 * Stand-in for Google Mobile Ads' RewardedAd. As the interstitial stand-in; closing it after it was
 * shown means the video was watched, so the reward is earned before the dismissal is reported.
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd extends MobileAds.Showable {
    private RewardedAd(String adUnitId) {
        super("rewarded", adUnitId);
    }

    /**
     * Context and request are ignored, unlike the SDK; only failLoads decides.
     */
    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        MobileAds.log.add("load rewarded " + adUnitId);
        final LoadAdError error = failureFor(adUnitId);
        post(() -> {
            if (error != null) callback.onAdFailedToLoad(error);
            else callback.onAdLoaded(new RewardedAd(adUnitId));
        });
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        present(rewardListener);
    }
}
