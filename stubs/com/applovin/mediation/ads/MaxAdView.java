/*
 * Stand-in for AppLovin MAX's banner MaxAdView. A load answers on the main thread with onAdLoaded (or
 * onAdLoadFailed when a test made the unit fail), and the revenue of the banner is paid once it is on
 * screen; a tap (performClick) reports onAdClicked. Auto refresh is only a flag in the stand-in.
 */
package com.applovin.mediation.ads;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;
import java.util.Map;

public class MaxAdView extends RelativeLayout {
    private final String mAdUnitId;
    private final Map<String, Object> mLocalExtraParameters = new HashMap<>();
    private MaxAdViewAdListener mListener;
    private MaxAdRevenueListener mRevenueListener;
    private MaxAd mAd;
    private boolean mPaid;
    private boolean mAutoRefresh = true;

    public MaxAdView(String adUnitId, Activity activity) {
        super(activity);
        mAdUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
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

    public void loadAd() {
        AppLovinSdk.log.add("load BANNER " + mAdUnitId);
        final MaxError error = AppLovinSdk.failureFor(mAdUnitId);
        AppLovinSdk.post(() -> {
            // With no listener set, no ad is kept and no revenue is paid, unlike the SDK, which
            // loads the banner without one.
            if (mListener == null) return;
            if (error != null) {
                mListener.onAdLoadFailed(mAdUnitId, error);
                return;
            }
            mAd = new MaxAd(MaxAdFormat.BANNER, mAdUnitId, null);
            mPaid = false;
            mListener.onAdLoaded(mAd);
            payRevenue();
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        payRevenue();
    }

    private void payRevenue() {
        if (mAd != null && !mPaid && isAttachedToWindow() && mRevenueListener != null) {
            mPaid = true;
            mRevenueListener.onAdRevenuePaid(mAd);
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (mAd != null && mListener != null) {
            AppLovinSdk.log.add("click BANNER " + mAdUnitId);
            mListener.onAdClicked(mAd);
        }
        return true;
    }

    public void startAutoRefresh() {
        mAutoRefresh = true;
    }

    public void stopAutoRefresh() {
        mAutoRefresh = false;
    }

    public boolean isAutoRefreshOn() {
        return mAutoRefresh;
    }

    public void destroy() {
        mListener = null;
        mRevenueListener = null;
        mAd = null;
    }
}
