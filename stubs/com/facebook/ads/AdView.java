/*
 * Stand-in for Meta Audience Network's banner AdView. A load answers on the main thread with onAdLoaded
 * (or onError when a test made the placement fail); once loaded and on screen it logs one impression;
 * a tap (performClick) reports onAdClicked.
 */
package com.facebook.ads;

import android.content.Context;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {
    private final String mPlacementId;
    private final AdSize mAdSize;
    private AdListener mListener;
    private boolean mLoaded;
    private boolean mImpressed;
    private boolean mDestroyed;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        mPlacementId = placementId;
        mAdSize = adSize;
    }

    @Override
    public String getPlacementId() {
        return mPlacementId;
    }

    public AdViewLoadConfigBuilder buildLoadAdConfig() {
        return new AdViewLoadConfigBuilder();
    }

    public void loadAd(AdViewLoadConfig config) {
        // The bid payload only adds " bid" to the log and changes nothing else, whereas Audience
        // Network loads the ad that the bid won.
        AudienceNetworkAds.log.add("load banner " + mPlacementId + " h" + mAdSize.getHeight() + (config.mBid != null ? " bid" : ""));
        mListener = config.mListener;
        final AdError error = AudienceNetworkAds.failureFor(mPlacementId);
        AudienceNetworkAds.post(() -> {
            if (mDestroyed || mListener == null) return;
            if (error != null) {
                mListener.onError(this, error);
                return;
            }
            mLoaded = true;
            mImpressed = false;
            mListener.onAdLoaded(this);
            reportImpression();
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        reportImpression();
    }

    /**
     * Fires as soon as the loaded view is attached to a window, with no check of what is visible,
     * whereas Audience Network logs a banner impression only once the ad is viewable on screen.
     */
    private void reportImpression() {
        if (mLoaded && !mImpressed && isAttachedToWindow() && mListener != null) {
            mImpressed = true;
            AudienceNetworkAds.log.add("impression banner " + mPlacementId);
            mListener.onLoggingImpression(this);
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (mLoaded && mListener != null) {
            AudienceNetworkAds.log.add("click banner " + mPlacementId);
            mListener.onAdClicked(this);
        }
        return true;
    }

    @Override
    public void destroy() {
        mDestroyed = true;
        mLoaded = false;
        mListener = null;
    }

    public static class AdViewLoadConfig {
        private final AdListener mListener;
        private final String mBid;

        AdViewLoadConfig(AdListener listener, String bid) {
            mListener = listener;
            mBid = bid;
        }
    }

    public static class AdViewLoadConfigBuilder {
        private AdListener mListener;
        private String mBid;

        public AdViewLoadConfigBuilder withAdListener(AdListener listener) {
            mListener = listener;
            return this;
        }

        public AdViewLoadConfigBuilder withBid(String bidPayload) {
            mBid = bidPayload;
            return this;
        }

        public AdViewLoadConfig build() {
            return new AdViewLoadConfig(mListener, mBid);
        }
    }
}
