/*
 * Stand-in for Meta Audience Network's RewardedVideoAd. A load answers on the main thread with onAdLoaded
 * (or onError when a test made the placement fail); show() logs the impression and keeps the video on
 * screen until the user (a test, through AudienceNetworkAds.clickAd/closeAd) taps it or watches it to
 * the end and closes it: onRewardedVideoCompleted, then onRewardedVideoClosed. A shown ad is used up.
 */
package com.facebook.ads;

import android.content.Context;

public class RewardedVideoAd implements Ad {
    private final String mPlacementId;
    private RewardedVideoAdListener mListener;
    private boolean mLoaded;
    private boolean mDestroyed;

    public RewardedVideoAd(Context context, String placementId) {
        mPlacementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return mPlacementId;
    }

    public RewardedVideoAdLoadConfigBuilder buildLoadAdConfig() {
        return new RewardedVideoAdLoadConfigBuilder();
    }

    public void loadAd(RewardedVideoLoadAdConfig config) {
        // The bid payload only marks the log, whereas Audience Network loads the ad that the bid
        // won.
        AudienceNetworkAds.log.add("load rewarded " + mPlacementId + (config.mBid != null ? " bid" : ""));
        mListener = config.mListener;
        final AdError error = AudienceNetworkAds.failureFor(mPlacementId);
        AudienceNetworkAds.post(() -> {
            if (mDestroyed || mListener == null) return;
            if (error != null) {
                mListener.onError(this, error);
                return;
            }
            mLoaded = true;
            mListener.onAdLoaded(this);
        });
    }

    public boolean isAdLoaded() {
        return mLoaded;
    }

    /**
     * True only after destroy(), whereas Audience Network also reports an ad as invalidated once
     * it has expired.
     */
    public boolean isAdInvalidated() {
        return mDestroyed;
    }

    /**
     * Opens no activity, whereas Audience Network launches its own full-screen activity to play
     * the video.
     */
    public boolean show() {
        AudienceNetworkAds.log.add("show rewarded " + mPlacementId);
        if (!mLoaded || mDestroyed) return false;
        mLoaded = false;
        AudienceNetworkAds.sShowing = this;
        AudienceNetworkAds.post(() -> {
            if (mListener != null) mListener.onLoggingImpression(this);
        });
        return true;
    }

    void userClick() {
        AudienceNetworkAds.log.add("click rewarded " + mPlacementId);
        if (mListener != null) mListener.onAdClicked(this);
    }

    void userClose() {
        AudienceNetworkAds.log.add("close rewarded " + mPlacementId);
        if (mListener != null) mListener.onRewardedVideoCompleted();
        if (mListener != null) mListener.onRewardedVideoClosed();
    }

    @Override
    public void destroy() {
        mDestroyed = true;
        mLoaded = false;
        if (AudienceNetworkAds.sShowing == this) AudienceNetworkAds.sShowing = null;
    }

    public static class RewardedVideoLoadAdConfig {
        private final RewardedVideoAdListener mListener;
        private final String mBid;

        RewardedVideoLoadAdConfig(RewardedVideoAdListener listener, String bid) {
            mListener = listener;
            mBid = bid;
        }
    }

    public static class RewardedVideoAdLoadConfigBuilder {
        private RewardedVideoAdListener mListener;
        private String mBid;

        public RewardedVideoAdLoadConfigBuilder withAdListener(RewardedVideoAdListener listener) {
            mListener = listener;
            return this;
        }

        public RewardedVideoAdLoadConfigBuilder withBid(String bidPayload) {
            mBid = bidPayload;
            return this;
        }

        public RewardedVideoLoadAdConfig build() {
            return new RewardedVideoLoadAdConfig(mListener, mBid);
        }
    }
}
