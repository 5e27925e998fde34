/*
 * Stand-in for Google Mobile Ads' NativeAd: the ad's texts, and the impression and clicks its
 * NativeAdView reports (to the AdListener the AdLoader was given). Every event is recorded in
 * MobileAds.log.
 */
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.MobileAds;

public class NativeAd {
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    private final String mAdUnitId;
    private AdListener mAdListener;
    private boolean mImpressed;

    public NativeAd(String adUnitId, AdListener adListener) {
        mAdUnitId = adUnitId;
        mAdListener = adListener;
    }

    /**
     * These texts are fixed here, while the SDK's come from the served ad.
     */
    public String getHeadline() {
        return "Native ad " + mAdUnitId;
    }

    public String getBody() {
        return "A stand-in native ad";
    }

    public String getCallToAction() {
        return "Open";
    }

    public void destroy() {
        MobileAds.log.add("destroy native " + mAdUnitId);
        mAdListener = null;
    }

    void impression() {
        if (!mImpressed && mAdListener != null) {
            mImpressed = true;
            MobileAds.log.add("impression native " + mAdUnitId);
            mAdListener.onAdImpression();
        }
    }

    void click() {
        MobileAds.log.add("click native " + mAdUnitId);
        if (mAdListener != null) mAdListener.onAdClicked();
    }
}
