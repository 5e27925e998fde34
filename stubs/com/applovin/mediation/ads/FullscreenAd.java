/*
 * Part of the AppLovin MAX stand-in: what MaxInterstitialAd and MaxRewardedAd share. A load answers on
 * the main thread with onAdLoaded (or onAdLoadFailed when a test made the unit fail); showAd() reports
 * onAdDisplayed and the revenue, then the ad stays on screen until the user (a test, through
 * AppLovinSdk.clickAd/closeAd) taps or closes it: onAdClicked; onUserRewarded (rewarded) then onAdHidden.
 */
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;
import java.util.Map;

abstract class FullscreenAd {
    private final MaxAdFormat mFormat;
    private final String mAdUnitId;
    private final Map<String, Object> mLocalExtraParameters = new HashMap<>();
    private MaxAdListener mListener;
    private MaxAdRevenueListener mRevenueListener;
    private MaxAd mAd;
    private boolean mLoading;

    FullscreenAd(MaxAdFormat format, String adUnitId) {
        mFormat = format;
        mAdUnitId = adUnitId;
    }

    void setAdListener(MaxAdListener listener) {
        mListener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        mRevenueListener = listener;
    }

    public void setLocalExtraParameter(String key, Object value) {
        mLocalExtraParameters.put(key, value);
    }

    public Object getLocalExtraParameter(String key) {
        return mLocalExtraParameters.get(key);
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void loadAd() {
        AppLovinSdk.log.add("load " + mFormat.getLabel() + " " + mAdUnitId);
        if (mLoading) return;
        if (mAd != null) {
            final MaxAd ready = mAd;
            AppLovinSdk.post(() -> {
                if (mListener != null) mListener.onAdLoaded(ready);
            });
            return;
        }
        mLoading = true;
        final MaxError error = AppLovinSdk.failureFor(mAdUnitId);
        AppLovinSdk.post(() -> {
            mLoading = false;
            if (error != null) {
                if (mListener != null) mListener.onAdLoadFailed(mAdUnitId, error);
                return;
            }
            // The placement is always null here, while the SDK's ad reports the placement given to
            // showAd.
            mAd = new MaxAd(mFormat, mAdUnitId, null);
            if (mListener != null) mListener.onAdLoaded(mAd);
        });
    }

    public boolean isReady() {
        return mAd != null;
    }

    public void showAd() {
        AppLovinSdk.log.add("show " + mFormat.getLabel() + " " + mAdUnitId);
        final MaxAd ad = mAd;
        mAd = null;
        if (ad == null) {
            AppLovinSdk.post(() -> {
                if (mListener != null) mListener.onAdDisplayFailed(new MaxAd(mFormat, mAdUnitId, null), new MaxError(-24, "Ad not ready"));
            });
            return;
        }
        AppLovinSdk.setShowing(new AppLovinSdk.Showing() {
            public void click() {
                AppLovinSdk.log.add("click " + mFormat.getLabel() + " " + mAdUnitId);
                if (mListener != null) mListener.onAdClicked(ad);
            }

            public void close() {
                AppLovinSdk.log.add("close " + mFormat.getLabel() + " " + mAdUnitId);
                if (mFormat == MaxAdFormat.REWARDED && mListener instanceof MaxRewardedAdListener) {
                    ((MaxRewardedAdListener) mListener).onUserRewarded(ad, new MaxReward("reward", 1));
                }
                if (mListener != null) mListener.onAdHidden(ad);
            }
        });
        AppLovinSdk.post(() -> {
            if (mListener != null) mListener.onAdDisplayed(ad);
            if (mRevenueListener != null) mRevenueListener.onAdRevenuePaid(ad);
        });
    }

    public void destroy() {
        mListener = null;
        mRevenueListener = null;
        mAd = null;
    }
}
