/*
 * Wraps one MAX interstitial or rewarded ad and serves as both its ad listener and its revenue
 * listener. Which kind is created depends on the placement's ad type at the first load, and that
 * choice is kept afterwards. loadAd and the failure retry post to the UI thread. The retry,
 * dismiss and display-failure paths all go through load, which does nothing while mLoading is set
 * or an ad is ready. Each MAX callback becomes the matching placement-listener call, carrying a
 * DGAdInfo built once per MaxAd.
 */
package com.ixnotia.admediation.max;

import android.app.Activity;
import android.text.TextUtils;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.ixnotia.admediation.DGAdInfo;
import com.ixnotia.admediation.DGAdPlacement;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;

/**
 * The MAX interstitial or rewarded ad of one placement. Its events reach the placement's listener
 * as the placement's own. The first load asks Amazon for a bid on the placement's Amazon slot and
 * hands the answer to MAX; a failed load is retried after 2, 4, ... up to 64 seconds, and a shown ad
 * is followed by the next load.
 */
public class DGAdMaxAd implements MaxRewardedAdListener, MaxAdRevenueListener {

    /** What MaxAdView, MaxInterstitialAd and MaxRewardedAd each offer to carry the Amazon answer. */
    public interface LocalExtras {
        /**
         * Receives the Amazon answer under its key before the MAX load runs.
         */
        void setLocalExtraParameter(String key, Object value);
    }

    private final DGAdPlacement mPlacement;
    private final String mUnitId;
    private final String mAmazonUnitId;
    private final boolean mIsVideoUnit;
    private MaxInterstitialAd mInterstitial;
    private MaxRewardedAd mRewarded;
    private boolean mLoading = false;
    /**
     * Set by the first load that has an Amazon slot. Every later load, retries included, goes
     * straight to MAX without a new Amazon request.
     */
    private boolean mAmazonAsked = false;
    /**
     * Counts the failures since the last fill and sets the retry delay; onAdLoaded resets it to
     * zero.
     */
    private int mRetryAttempt = 0;
    /**
     * The MaxAd that mInfo was built from, compared by identity so mInfo can be reused.
     */
    private MaxAd mInfoAd;
    private DGAdInfo mInfo;

    public DGAdMaxAd(DGAdPlacement placement, String unitId, String amazonUnitId, boolean isVideoUnit) {
        mPlacement = placement;
        mUnitId = unitId;
        mAmazonUnitId = amazonUnitId;
        mIsVideoUnit = isVideoUnit;
    }

    /**
     * Asks Amazon for a bid on the slot, hands the answer to MAX under the keys its Amazon adapter
     * reads, then runs the MAX load.
     */
    public static void loadWithAmazon(DTBAdSize size, final LocalExtras target, final Runnable load) {
        DTBAdRequest request = new DTBAdRequest();
        request.setSizes(size);
        // The MAX load runs on both outcomes, so an Amazon failure only drops the bid. The extra
        // parameter is set before load.run, so MAX sees it on this same load.
        request.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(AdError adError) {
                target.setLocalExtraParameter("amazon_ad_error", adError);
                load.run();
            }

            @Override
            public void onSuccess(DTBAdResponse dtbAdResponse) {
                target.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                load.run();
            }
        });
    }

    /**
     * Loads on the UI thread, unless an ad is ready or a load is on its way.
     */
    public void loadAd(final Activity activity) {
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                load(activity);
            }
        });
    }

    private void load(Activity activity) {
        // A null activity, a load in flight or a ready ad each return at once, so repeated calls
        // never stack loads.
        if (activity == null || mLoading || isReady()) return;
        final boolean rewarded = mPlacement.getAdtype().isRewardedAd();
        // The MAX ad is created only once. A later change to the placement's ad type therefore
        // keeps the kind created first.
        if (mInterstitial == null && mRewarded == null) {
            if (rewarded) {
                mRewarded = MaxRewardedAd.getInstance(mUnitId, activity);
                mRewarded.setListener(this);
                mRewarded.setRevenueListener(this);
            } else {
                mInterstitial = new MaxInterstitialAd(mUnitId, activity);
                mInterstitial.setListener(this);
                mInterstitial.setRevenueListener(this);
            }
        }
        // Set before the load starts so that reentrant calls are ignored until onAdLoaded or
        // onAdLoadFailed clears it.
        mLoading = true;
        if (mPlacement.getListener() != null) {
            mPlacement.getListener().onStartLoad(mPlacement.getAdtype(), mPlacement.getPlacement());
        }
        Runnable loadMax = new Runnable() {
            @Override
            public void run() {
                if (mRewarded != null) mRewarded.loadAd();
                if (mInterstitial != null) mInterstitial.loadAd();
            }
        };
        if (!mAmazonAsked && !TextUtils.isEmpty(mAmazonUnitId)) {
            mAmazonAsked = true;
            // Rewarded placements and video units ask for a 320x480 video slot; every other
            // placement asks for a display interstitial slot.
            DTBAdSize size = (rewarded || mIsVideoUnit) ? new DTBAdSize.DTBVideo(320, 480, mAmazonUnitId)
                    : new DTBAdSize.DTBInterstitialAdSize(mAmazonUnitId);
            loadWithAmazon(size, new LocalExtras() {
                @Override
                public void setLocalExtraParameter(String key, Object value) {
                    if (mRewarded != null) mRewarded.setLocalExtraParameter(key, value);
                    if (mInterstitial != null) mInterstitial.setLocalExtraParameter(key, value);
                }
            }, loadMax);
        } else {
            loadMax.run();
        }
    }

    public boolean isReady() {
        // At most one of the two ads is ever created, so when the interstitial exists, its answer
        // decides.
        if (mInterstitial != null) return mInterstitial.isReady();
        return mRewarded != null && mRewarded.isReady();
    }

    public void showAd() {
        if (mInterstitial != null) mInterstitial.showAd();
        if (mRewarded != null) mRewarded.showAd();
    }

    private DGAdInfo infoOf(MaxAd ad) {
        // Callbacks for the same MaxAd share one DGAdInfo; a different MaxAd replaces it.
        if (ad != mInfoAd) {
            mInfoAd = ad;
            mInfo = DGAdInfo.build(ad, 0, null);
        }
        return mInfo;
    }

    private DGAdPlacement.DGAdPlacementListener listener() {
        return mPlacement.getListener();
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        mLoading = false;
        mRetryAttempt = 0;
        if (listener() != null) listener().onPlacementFilled(mPlacement, infoOf(ad));
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        mLoading = false;
        mRetryAttempt++;
        // The delay doubles with each failure and is capped at 1000 << 6. Attempt 1 waits 2000 ms,
        // attempt 3 waits 8000 ms, and attempt 6 or later waits 64000 ms.
        long delayMs = 1000L << Math.min(6, mRetryAttempt);
        DGAdLog.d("DGAdMaxAd %s load failed:%s, retry in %d ms", adUnitId, error, delayMs);
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Uses whatever activity is current when the retry fires; load returns without
                // loading if that activity is null.
                load(DGAdUtils.getActivity());
            }
        }, delayMs);
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        if (listener() != null) listener().onPlacementImpression(mPlacement, infoOf(ad), ad);
    }

    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        if (listener() != null) listener().onRevenuePaid(mPlacement, infoOf(ad), ad);
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        if (listener() != null) listener().onPlacementClick(mPlacement, infoOf(ad), ad);
    }

    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {
        if (listener() != null) listener().onRewardedAdPlayCompleted(mPlacement, infoOf(ad));
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        if (listener() != null) listener().onPlacementDismissed(mPlacement, infoOf(ad));
        // Starts the next load once the shown ad has closed.
        load(DGAdUtils.getActivity());
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        if (listener() != null) {
            // A rewarded placement reports a failed play; any other placement reports a failed
            // show.
            if (mPlacement.getAdtype().isRewardedAd()) {
                listener().onRewardedAdDidFailToPlay(mPlacement, infoOf(ad));
            } else {
                listener().onPlacementFailedToShow(mPlacement, infoOf(ad));
            }
        }
        // Loads again after a display failure, as happens after a dismissal.
        load(DGAdUtils.getActivity());
    }
}
