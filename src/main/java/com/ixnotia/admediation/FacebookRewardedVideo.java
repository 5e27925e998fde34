/*
 * Adapts a Facebook Audience Network rewarded video ad to the mediation layer's rewarded-video
 * custom event. loadRewardedVideo validates the extras, destroys any earlier ad and loads a new
 * one with this object as its SDK listener, adding a bid payload when the extras carry one. The
 * SDK callbacks are then forwarded to the adapter listener, or to the global listener once
 * onInvalidate has cleared the instance listener. mIsPlaying decides whether an SDK error counts
 * as a load failure or a playback error. A 45-minute expiration timer runs from load until show,
 * impression or error, and closeCallbackFired makes sure a close is reported even when the ad
 * activity is destroyed without one.
 */
package com.ixnotia.admediation;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdExtendedListener;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.event.DGAdRewardedVideoCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.Map;

/**
 * Rewarded video custom event that uses Facebook.
 */
public class FacebookRewardedVideo extends DGAdRewardedVideoCustomEvent implements RewardedVideoAdExtendedListener {
    /**
     * Key of the placement id in the extras; its presence is the only check extrasAreValid makes.
     */
    private static final String PLACEMENT_ID_KEY = "platform_placement_id";

    private static boolean sShown;
    /**
     * True from show() until completion, close or error; onError reads it to pick the failure
     * kind.
     */
    private boolean mIsPlaying = false;
    /**
     * Set once a close has been reported for the current load, so onRewardedVideoActivityDestroyed
     * does not report a second one.
     */
    private boolean closeCallbackFired = false;

    private String mPlacementId = null;
    private RewardedVideoAd mRewardedVideo = null;
    /**
     * Pending expiration runnable, or null when no countdown is active.
     */
    private Runnable mAdExpiration = null;

    private boolean extrasAreValid(Map<String, Object> serverExtras) {
        return serverExtras.containsKey(PLACEMENT_ID_KEY);
    }

    @Override
    public String sdkPlacementId(Map<String, Object> extras) {
        // The id recorded by the last successful load wins; an empty or absent one falls back to
        // the extras, and null comes back when neither has it.
        if (mPlacementId != null && !mPlacementId.isEmpty()) {
            return mPlacementId;
        }
        if (extras.containsKey(PLACEMENT_ID_KEY)) {
            return (String) extras.get(PLACEMENT_ID_KEY);
        }
        return null;
    }

    @Override
    public void loadRewardedVideo(Context context, Listener adapterListener, Map<String, Object> extras) {
        // The listener is set before validation so that a configuration failure can still be
        // reported to it.
        setAdListener(adapterListener);
        // A missing context or placement id logs each cause and reports
        // ADAPTER_CONFIGURATION_ERROR, and it leaves any earlier ad untouched.
        if (context == null || !extrasAreValid(extras)) {
            {
                if (context == null) {
                    DGAdLog.e("FacebookRewardedVideo context is null!");
                }
                if (!extrasAreValid(extras)) {
                    DGAdLog.e("FacebookRewardedVideo extras invalid:%s", extras.toString());
                }
                getAdListener().onRewardedVideoLoadFailure(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
            }
            return;
        }
        // Optional; when absent, the load goes out without a bid.
        String bidPayload = (String) extras.get("bid_payload");
        mPlacementId = (String) extras.get(PLACEMENT_ID_KEY);

        AdSupports.checkFacebookInit(context);
        // Only one SDK ad object is held at a time, so the previous one is destroyed before it is
        // replaced.
        if (mRewardedVideo != null) {
            mRewardedVideo.destroy();
            mRewardedVideo = null;
        }
        mRewardedVideo = new RewardedVideoAd(context, mPlacementId);
        DGAdLog.d("FacebookRewardedVideo loadAd:%s", mRewardedVideo.getPlacementId());
        RewardedVideoAd.RewardedVideoLoadAdConfig config;
        // Reset so that an error arriving for this load is reported as a load failure, not as a
        // playback error, and so that this ad's close is reported.
        mIsPlaying = false;
        closeCallbackFired = false;
        // Both branches build the same config, except that the second adds the bid payload.
        if (bidPayload == null) {
            config = mRewardedVideo.buildLoadAdConfig().withAdListener(this).build();
            mRewardedVideo.loadAd(config);
        } else {
            config = mRewardedVideo.buildLoadAdConfig().withAdListener(this).withBid(bidPayload).build();
            mRewardedVideo.loadAd(config);
        }
    }

    @Override
    public boolean isReady() {
        // False before any load, after onInvalidate, and when the SDK reports the loaded ad as
        // invalidated.
        return mRewardedVideo != null && mRewardedVideo.isAdLoaded() && !mRewardedVideo.isAdInvalidated();
    }

    @Override
    public void show() {
        if (isReady()) {
            DGAdLog.d("FacebookRewardedVideo show():%s", mPlacementId);
            // Set before show() so that an error raised during playback reaches the playback-error
            // branch of onError; the timer is cancelled so a displayed ad is not reported as
            // expired.
            mIsPlaying = true;
            mRewardedVideo.show();
            cancelExpirationTimer();
        } else {
            // The instance listener alone gets VIDEO_NOT_AVAILABLE here; there is no global
            // fallback.
            if (mRewardedVideo == null) {
                DGAdLog.e("FacebookRewardedVideo mRewardedVideo is null!");
            } else {
                DGAdLog.e("FacebookRewardedVideo is not Ready or invalidated!");
            }
            if (getAdListener() != null) {
                getAdListener().onRewardedVideoPlaybackError(DGAdErrorCode.VIDEO_NOT_AVAILABLE);
            }
        }
    }

    @Override
    public void onInvalidate() {
        // The listener is cleared first, so any later SDK callback falls back to the global
        // listener or only logs.
        setAdListener(null);
        cancelExpirationTimer();
        if (mRewardedVideo != null) {
            mRewardedVideo.destroy();
            mRewardedVideo = null;
        }
    }

    /**
     * 45 * 60 * 1000 = 2,700,000 ms between load and the expiration report.
     */
    private static final int EXPIRATION_MILLIS = 45 * 60 * 1000;

    private void startExpirationTimer() {
        // Cancelling first keeps at most one countdown pending, so a repeated onAdLoaded restarts
        // the full 45 minutes.
        cancelExpirationTimer();
        mAdExpiration = new Runnable() {
            @Override
            public void run() {
                // If the listener was cleared by onInvalidate, expiry is not reported at all,
                // because this path has no global fallback.
                if (getAdListener() != null) {
                    getAdListener().onRewardedVideoExpired();
                }
            }
        };
        DGAdUtils.runOnUIThread(mAdExpiration, EXPIRATION_MILLIS);
    }

    private void cancelExpirationTimer() {
        if (mAdExpiration != null) {
            DGAdUtils.cancelRunnable(mAdExpiration);
            mAdExpiration = null;
        }
    }

    @Override
    public void onRewardedVideoCompleted() {
        // Like the other SDK callbacks, it reports to the instance listener, falls back to the
        // global listener, and only logs when both are null.
        mIsPlaying = false;
        if (getAdListener() != null) {
            getAdListener().onRewardedVideoCompleted();
        } else if (DGAdRewardedVideoCustomEvent.getGlobalAdListener() != null) {
            DGAdRewardedVideoCustomEvent.getGlobalAdListener().onRewardedVideoCompleted();
        } else {
            DGAdLog.e("FacebookRewardedVideo onRewardedVideoCompleted not call！");
        }
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        DGAdLog.d("FacebookRewardedVideo onLoggingImpression:%s", mPlacementId);
        // Once an impression is logged, the ad can no longer expire.
        cancelExpirationTimer();
        sShown = true;
        if (getAdListener() != null) {
            getAdListener().onRewardedVideoStarted();
            // revenue is reported as zero here
            getAdListener().onRevenuePaid(0, "USD");
        } else if (DGAdRewardedVideoCustomEvent.getGlobalAdListener() != null) {
            DGAdRewardedVideoCustomEvent.getGlobalAdListener().onRewardedVideoStarted();
            DGAdRewardedVideoCustomEvent.getGlobalAdListener().onRevenuePaid(0, "USD");
        } else {
            DGAdLog.e("FacebookRewardedVideo onLoggingImpression not call！");
        }
    }

    @Override
    public void onRewardedVideoClosed() {
        DGAdLog.d("FacebookRewardedVideo onRewardedVideoClosed:%s", mPlacementId);
        mIsPlaying = false;
        // Marks the close as reported before it is forwarded; onRewardedVideoActivityDestroyed
        // checks this flag.
        closeCallbackFired = true;
        if (getAdListener() != null) {
            getAdListener().onRewardedVideoClosed();
        } else if (DGAdRewardedVideoCustomEvent.getGlobalAdListener() != null) {
            DGAdRewardedVideoCustomEvent.getGlobalAdListener().onRewardedVideoClosed();
        } else {
            DGAdLog.e("FacebookRewardedVideo onRewardedVideoClosed not call！");
        }
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        // While playing, the error is logged at error level and reported as VIDEO_PLAYBACK_ERROR;
        // otherwise it is a load failure whose SDK code is mapped by ConvertError.fromFacebook.
        if (mIsPlaying) {
            DGAdLog.e("FacebookRewardedVideo playing onError(%d):%s", adError.getErrorCode(), mPlacementId);
        } else {
            DGAdLog.d("FacebookRewardedVideo onError(%d):%s", adError.getErrorCode(), mPlacementId);
        }
        cancelExpirationTimer();
        if (mIsPlaying) {
            if (getAdListener() != null) {
                getAdListener().onRewardedVideoPlaybackError(DGAdErrorCode.VIDEO_PLAYBACK_ERROR);
            } else if (DGAdRewardedVideoCustomEvent.getGlobalAdListener() != null) {
                DGAdRewardedVideoCustomEvent.getGlobalAdListener().onRewardedVideoPlaybackError(DGAdErrorCode.VIDEO_PLAYBACK_ERROR);
            } else {
                DGAdLog.e("FacebookRewardedVideo onError not call！");
            }
        } else {
            if (getAdListener() != null) {
                getAdListener().onRewardedVideoLoadFailure(ConvertError.fromFacebook(adError.getErrorCode()));
            } else if (DGAdRewardedVideoCustomEvent.getGlobalAdListener() != null) {
                DGAdRewardedVideoCustomEvent.getGlobalAdListener().onRewardedVideoLoadFailure(ConvertError.fromFacebook(adError.getErrorCode()));
            } else {
                DGAdLog.e("FacebookRewardedVideo onError not call！");
            }
        }
        // Reset on both paths so that the next error is treated as a load failure.
        mIsPlaying = false;
    }

    @Override
    public void onAdLoaded(Ad ad) {
        // The countdown starts on load; the success is reported only to the instance listener,
        // with no global fallback.
        startExpirationTimer();
        if (getAdListener() != null) {
            getAdListener().onRewardedVideoLoadSuccess();
        }
    }


    @Override
    public void onAdClicked(Ad ad) {
        if (getAdListener() != null) {
            getAdListener().onRewardedVideoClicked();
        } else if (DGAdRewardedVideoCustomEvent.getGlobalAdListener() != null) {
            DGAdRewardedVideoCustomEvent.getGlobalAdListener().onRewardedVideoClicked();
        } else {
            DGAdLog.e("FacebookRewardedVideo onAdClicked not call！");
        }
    }

    @Override
    public void onRewardedVideoActivityDestroyed() {
        // A destroyed ad activity with no close reported produces a synthetic close; that call
        // sets closeCallbackFired, so a repeated destroy adds nothing.
        if (!closeCallbackFired) {
            onRewardedVideoClosed();
        }
    }
}
