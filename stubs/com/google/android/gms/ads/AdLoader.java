/*
 * Stand-in for Google Mobile Ads' AdLoader (native ads): a load answers on the main thread with one
 * NativeAd (or onAdFailedToLoad when a test made the unit fail, MobileAds.failLoads). The ad's
 * impression and clicks come from the NativeAdView it is shown in.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;

public class AdLoader {
    private final String mAdUnitId;
    private final NativeAd.OnNativeAdLoadedListener mNativeListener;
    private final AdListener mAdListener;

    private AdLoader(Builder builder) {
        mAdUnitId = builder.mAdUnitId;
        mNativeListener = builder.mNativeListener;
        mAdListener = builder.mAdListener;
    }

    public void loadAd(AdRequest request) {
        MobileAds.log.add("load native " + mAdUnitId);
        final LoadAdError error = MobileAds.failureFor(mAdUnitId);
        MobileAds.post(() -> {
            if (error != null) {
                if (mAdListener != null) mAdListener.onAdFailedToLoad(error);
                return;
            }
            if (mNativeListener != null) mNativeListener.onNativeAdLoaded(new NativeAd(mAdUnitId, mAdListener));
        });
    }

    public static class Builder {
        private final String mAdUnitId;
        private NativeAd.OnNativeAdLoadedListener mNativeListener;
        private AdListener mAdListener;

        public Builder(Context context, String adUnitId) {
            mAdUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            mNativeListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            mAdListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
