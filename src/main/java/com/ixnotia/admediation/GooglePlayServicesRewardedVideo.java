/*
 * Adapts a Google Mobile Ads rewarded ad to the mediation layer's rewarded-video custom event.
 * loadRewardedVideo stores the context and listener, requests an ad for the "platform_id" unit,
 * and keeps the loaded RewardedAd in mRewardedAd. isReady, show and getCreativeId all depend on
 * that field, which is cleared when loading or showing fails, when the ad is dismissed, and in
 * onInvalidate. Load results go only to the adapter listener, while show-time events fall back to
 * the global listener once the adapter listener is gone.
 */
package com.ixnotia.admediation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.event.DGAdRewardedVideoCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.Map;

public class GooglePlayServicesRewardedVideo extends DGAdRewardedVideoCustomEvent {

    public static final String UNIT_ID_KEY = "platform_id";

    private Context mContext = null;
    private String mUnitId = null;
    private RewardedAd mRewardedAd = null;

    /**
     * Static, so every instance shares it; it is set to true when any instance shows full-screen
     * content and is never reset in this class.
     */
    private static boolean sShown = false;

    /**
     * Prefers the unit id stored by an earlier load; before any load, or when that id is empty, it
     * reads the id from extras and returns null when the key is absent.
     */
    @Override
    public String sdkPlacementId(Map<String, Object> extras) {
        if (mUnitId != null && !mUnitId.isEmpty()) {
            return mUnitId;
        }

        return extras.containsKey(UNIT_ID_KEY) ?
                (String) extras.get(UNIT_ID_KEY) : null;
    }

    /**
     * Only checks that the key is present, so a null or empty value still passes and reaches
     * RewardedAd.load.
     */
    private boolean extrasAreValid(Map<String, Object> extras) {
        return extras.containsKey(UNIT_ID_KEY);
    }

    @Override
    public void loadRewardedVideo(@NonNull Context context,
                           @Nullable Listener adapterListener,
                           @NonNull Map<String, Object> extras) {
        mContext = context;

        // The listener is stored before validation so that the configuration-failure path at the
        // end can still report through it.
        setAdListener(adapterListener);

        if (mContext != null && extrasAreValid(extras)) {
            mUnitId = (String) extras.get(UNIT_ID_KEY);
            DGAdLog.d("GooglePlayServicesRewardedVideo load unitId=%s", mUnitId);

            Bundle bundle = new Bundle();
            // This request always carries the same fixed privacy string through AdMob network
            // extras, independent of the consent-dependent value that Supports.initAdmob writes to
            // preferences.
            bundle.putString("IABUSPrivacy_String", "1YNN");

            AdRequest.Builder builder = new AdRequest.Builder();
            builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);

            // Loading is asynchronous, so isReady stays false until onAdLoaded stores the ad.
            RewardedAd.load(mContext, mUnitId, builder.build(), new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                    mRewardedAd = rewardedAd;
                    // The paid-event listener is attached at load time so it is already in place
                    // when the ad is later shown.
                    mRewardedAd.setOnPaidEventListener(new OnPaidEventListener() {
                        @Override
                        public void onPaidEvent(@NonNull AdValue adValue) {
                            // After onInvalidate there is no listener to report to.
                            if (getAdListener() == null) {
                                return;
                            }
                            // A precision type of 0 is reported as zero revenue in USD; otherwise
                            // micros are divided by 1000, so 2,500,000 micros are reported as
                            // 2500.0 with the ad's own currency code.
                            if (adValue.getPrecisionType() == 0) {
                                getAdListener().onRevenuePaid(0, "USD");
                            } else {
                                getAdListener().onRevenuePaid(adValue.getValueMicros() / 1000.0, adValue.getCurrencyCode());
                            }
                        }
                    });
                    DGAdLog.d("GooglePlayServicesRewardedVideo onAdLoaded unitId=%s", mUnitId);
                    if (getAdListener() != null) {
                        getAdListener().onRewardedVideoLoadSuccess();
                    } else {
                        DGAdLog.e("GooglePlayServicesRewardedVideo onAdLoaded: getAdListener is null!");
                    }
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                    mRewardedAd = null;
                    DGAdLog.d("GooglePlayServicesRewardedVideo onAdFailedToLoad:%s unitId=%s", adError, mUnitId);
                    if (getAdListener() != null) {
                        // The SDK's numeric error code is translated into the mediation layer's
                        // error type before it is reported.
                        getAdListener().onRewardedVideoLoadFailure(ConvertError.fromAdmob(adError.getCode()));
                    } else {
                        DGAdLog.e("GooglePlayServicesRewardedVideo onAdFailedToLoad: getAdListener is null!");
                    }
                }
            });

            return;
        }

        // The two checks are separate so both problems are logged when both apply, followed by a
        // single ADAPTER_CONFIGURATION_ERROR.
        if (mContext == null) {
            DGAdLog.e("GooglePlayServicesRewardedVideo context is null!");
        }
        if (!extrasAreValid(extras)) {
            DGAdLog.e("GooglePlayServicesRewardedVideo extras invalid:%s", extras.toString());
        }

        if (getAdListener() != null) {
            getAdListener().onRewardedVideoLoadFailure(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
        }

    }

    /**
     * Ready means an ad has loaded and not yet been consumed; it turns false after dismissal, a
     * show failure or onInvalidate.
     */
    @Override
    public boolean isReady() {
        return mRewardedAd != null;
    }

    @Override
    public void show() {
        if (isReady()) {
            DGAdLog.d("GooglePlayServicesRewardedVideo show():%s", mUnitId);

            // The callback is set on every show, replacing any earlier one on the same ad.
            mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdImpression() {
                    DGAdLog.d("GooglePlayServicesRewardedVideo onAdImpression:%s", mUnitId);
                }

                @Override
                public void onAdClicked() {
                    DGAdLog.d("GooglePlayServicesRewardedVideo onAdImpression:%s", mUnitId);
                    if (getAdListener() != null) {
                        getAdListener().onRewardedVideoClicked();
                    }
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    DGAdLog.d("GooglePlayServicesRewardedVideo onAdShowedFullScreenContent:%s", mUnitId);
                    sShown = true;
                    // If the adapter listener has been cleared, for example by onInvalidate while
                    // the ad is on screen, the event goes to the global listener instead.
                    if (getAdListener() != null) {
                        getAdListener().onRewardedVideoStarted();
                    } else if (getGlobalAdListener() != null) {
                        getGlobalAdListener().onRewardedVideoStarted();
                    }
                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    // Clearing the ad means it will not be reported ready again, so the caller has
                    // to load a new one.
                    mRewardedAd = null;
                    DGAdLog.d("GooglePlayServicesRewardedVideo onAdFailedToShowFullScreenContent:%s,%s", mUnitId, adError);

                    if (getAdListener() != null) {
                        getAdListener().onRewardedVideoPlaybackError(ConvertError.fromAdmob(adError.getCode()));
                    } else if (getGlobalAdListener() != null) {
                        getGlobalAdListener().onRewardedVideoPlaybackError(ConvertError.fromAdmob(adError.getCode()));
                    }
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // A dismissed ad cannot be reused; with the field cleared, the next show
                    // reports VIDEO_NOT_AVAILABLE until another load succeeds.
                    mRewardedAd = null;
                    DGAdLog.d("GooglePlayServicesRewardedVideo onAdDismissedFullScreenContent:%s", mUnitId);
                    if (getAdListener() != null) {
                        getAdListener().onRewardedVideoClosed();
                    } else if (getGlobalAdListener() != null) {
                        getGlobalAdListener().onRewardedVideoClosed();
                    }
                }
            });

            // The context given to load is cast to Activity here, so a load with a non-Activity
            // context makes show throw ClassCastException.
            mRewardedAd.show((Activity) mContext, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    // Earning the reward maps to onRewardedVideoCompleted; the reward amount and
                    // type in rewardItem are not forwarded.
                    DGAdLog.d("GooglePlayServicesRewardedVideo onUserEarnedReward:%s", mUnitId);
                    if (getAdListener() != null) {
                        getAdListener().onRewardedVideoCompleted();
                    } else if (getGlobalAdListener() != null) {
                        getGlobalAdListener().onRewardedVideoCompleted();
                    }
                }
            });
        } else {
            DGAdLog.e("GooglePlayServicesRewardedVideo is not Ready!");
            if (getAdListener() != null) {
                getAdListener().onRewardedVideoPlaybackError(DGAdErrorCode.VIDEO_NOT_AVAILABLE);
            }
        }
    }

    @Override
    public String getCreativeId() {
        // Returns null before a load succeeds and after the ad has been consumed or invalidated.
        if (mRewardedAd != null) {
            return mRewardedAd.getResponseInfo().getResponseId();
        }
        return null;
    }

    /**
     * Once the listener is gone, later load callbacks only log an error, paid events return early,
     * and the show callbacks are detached from the ad.
     */
    @Override
    public void onInvalidate() {
        mContext = null;
        setAdListener(null);

        if (mRewardedAd != null) {
            mRewardedAd.setFullScreenContentCallback(null);
            mRewardedAd = null;
        }

    }
}
