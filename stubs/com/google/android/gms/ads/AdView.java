/*
 * Stand-in for Google Mobile Ads' banner AdView. A load answers on the main thread with onAdLoaded (or
 * onAdFailedToLoad when a test made the unit fail); once loaded and on screen it reports one impression;
 * a tap (performClick) reports onAdOpened then onAdClicked.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private String mAdUnitId;
    private AdSize mAdSize;
    private AdListener mAdListener;
    private boolean mLoaded;
    private boolean mImpressed;
    private boolean mDestroyed;

    public AdView(Context context) {
        super(context);
    }

    /**
     * Can be set again here, whereas Google Mobile Ads throws IllegalStateException when the ad
     * unit ID is set a second time.
     */
    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public AdSize getAdSize() {
        return mAdSize;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    /**
     * Loads even with no ad unit ID or size set, whereas Google Mobile Ads throws
     * IllegalStateException in that case.
     */
    public void loadAd(AdRequest request) {
        MobileAds.log.add("load banner " + mAdUnitId + " " + mAdSize);
        final LoadAdError error = MobileAds.failureFor(mAdUnitId);
        MobileAds.post(() -> {
            if (mDestroyed || mAdListener == null) return;
            if (error != null) {
                mAdListener.onAdFailedToLoad(error);
                return;
            }
            mLoaded = true;
            mImpressed = false;
            mAdListener.onAdLoaded();
            reportImpression();
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        reportImpression();
    }

    private void reportImpression() {
        if (mLoaded && !mImpressed && isAttachedToWindow() && mAdListener != null) {
            mImpressed = true;
            MobileAds.log.add("impression banner " + mAdUnitId);
            mAdListener.onAdImpression();
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (mLoaded && mAdListener != null) {
            MobileAds.log.add("click banner " + mAdUnitId);
            mAdListener.onAdOpened();
            mAdListener.onAdClicked();
        }
        return true;
    }

    public void destroy() {
        mDestroyed = true;
        mLoaded = false;
        mAdListener = null;
    }
}
