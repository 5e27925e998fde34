/*
 * Bridges the ad mediation's listener callbacks to the game and its analytics. Click, impression,
 * revenue, dismissal and reward events convert DGAdInfo to AdInfo through toAdInfo and pass it to
 * the analytics targets. Fill, click, impression, dismissal and reward events then call the
 * UnityMessenger method that matches the placement's ad type, with the placement's token and
 * platform text. Dismissals, failures to show and failures to play all go through the shared
 * dismissed helper. Load, banner refresh and SDK init callbacks are ignored.
 */
package com.tinypiece.android.common.support;

import com.dralerix.melteno.template.UnityFirebase;
import com.fenrezo.UnityMessenger;
import com.ixnotia.admediation.DGAdConfig;
import com.ixnotia.admediation.DGAdInfo;
import com.ixnotia.admediation.DGAdMediationManager;
import com.ixnotia.admediation.DGAdPlacement;
import com.ixnotia.admediation.type.DGAdCacheGroupGrade;
import com.ixnotia.admediation.type.DGAdType;
import com.ixnotia.android.ToolKitHelper;
import com.zenbevio.melteno.UnitySta;

/**
 * Ad support types handed from the ad mediation to statistics and analytics, and the mediation's
 * listener that hands its events on: to Unity (token and platform of the ad), to UnitySta, to
 * Firebase's ad revenue events and to ToolKit's statistics (revenue and clicks).
 */
public class ADSupport implements DGAdMediationManager.DGAdMediationManagerListener {
    /**
     * Null until the first getInstance call, then set once.
     */
    private static ADSupport sInstance;

    /**
     * Synchronized so that two threads calling at once still share one instance instead of each
     * creating its own.
     */
    public static synchronized ADSupport getInstance() {
        if (sInstance == null) {
            sInstance = new ADSupport();
        }
        return sInstance;
    }

    /**
     * Copies DGAdInfo into an immutable AdInfo. The ad type and platform codes become their text
     * names through DGAdConfig, and the other values pass through unchanged. The argument order
     * must match the AdInfo constructor.
     */
    public static AdInfo toAdInfo(DGAdInfo info) {
        return new AdInfo(DGAdConfig.adTypeToString(info.getAdType()), DGAdConfig.platformToString(info.getPlatform()),
                info.getGrade(), info.getPrice(), info.getCurrency(), info.getPlatformId(), info.getNetworkPlacementId(),
                info.getTransactionId(), info.getIsSubs(), info.isMaxMediation());
    }

    /**
     * Looks up the game-side token for the placement's name from the mediation manager on every
     * call; the token is not cached.
     */
    private static String token(DGAdPlacement placement) {
        return DGAdMediationManager.getInstance().getToken(placement.getPlacement());
    }

    /**
     * Only tells Unity that an ad loaded; no statistics are sent for a fill. Ad types outside the
     * five listed are passed over silently.
     */
    @Override
    public void onPlacementFilled(DGAdPlacement placement, DGAdInfo info) {
        String platform = DGAdConfig.platformToString(info.getPlatform());
        DGAdType type = placement.getAdtype();
        if (type == DGAdType.Banner) {
            UnityMessenger.onBannerLoaded(token(placement), platform);
        } else if (type == DGAdType.Bbanner) {
            UnityMessenger.onBbannerLoaded(token(placement), platform);
        } else if (type == DGAdType.Native) {
            UnityMessenger.onNativeAdLoaded(token(placement), platform);
        } else if (type == DGAdType.Interstitial) {
            UnityMessenger.onInterstitialLoaded(token(placement), platform);
        } else if (type == DGAdType.RewardedVideo) {
            UnityMessenger.onRewardedVideoLoaded(token(placement), platform);
        }
    }

    /**
     * Load starts are not forwarded anywhere.
     */
    @Override
    public void onStartLoad(DGAdType type, String ad) {
    }

    /**
     * The click goes to UnitySta, with the placement name, and to ToolKit's click statistics
     * before Unity is told. All three share one AdInfo.
     */
    @Override
    public void onPlacementClick(DGAdPlacement placement, DGAdInfo info, Object handle) {
        AdInfo adInfo = toAdInfo(info);
        UnitySta.onAdDidClick(adInfo, placement.getPlacement());
        ToolKitHelper.onAdDidClick(adInfo);
        DGAdType type = placement.getAdtype();
        if (type == DGAdType.Banner) {
            UnityMessenger.onBannerClicked(token(placement), adInfo.getPlatform());
        } else if (type == DGAdType.Bbanner) {
            UnityMessenger.onBbannerClicked(token(placement), adInfo.getPlatform());
        } else if (type == DGAdType.Native) {
            UnityMessenger.onNativeAdClicked(token(placement), adInfo.getPlatform());
        } else if (type == DGAdType.Interstitial) {
            UnityMessenger.onInterstitialClicked(token(placement), adInfo.getPlatform());
        } else if (type == DGAdType.RewardedVideo) {
            UnityMessenger.onRewardedVideoClicked(token(placement), adInfo.getPlatform());
        }
    }

    /**
     * Impressions reach UnitySta and Unity only. Firebase's ad impression event is logged from
     * onRevenuePaid instead.
     */
    @Override
    public void onPlacementImpression(DGAdPlacement placement, DGAdInfo info, Object handle) {
        AdInfo adInfo = toAdInfo(info);
        UnitySta.onAdImpressionEvent(adInfo, placement.getPlacement());
        DGAdType type = placement.getAdtype();
        if (type == DGAdType.Banner) {
            UnityMessenger.onBannerShown(token(placement), adInfo.getPlatform());
        } else if (type == DGAdType.Bbanner) {
            UnityMessenger.onBbannerShown(token(placement), adInfo.getPlatform());
        } else if (type == DGAdType.Native) {
            UnityMessenger.onNativeAdShown(token(placement), adInfo.getPlatform());
        } else if (type == DGAdType.Interstitial) {
            UnityMessenger.onInterstitialShown(token(placement), adInfo.getPlatform());
        } else if (type == DGAdType.RewardedVideo) {
            UnityMessenger.onRewardedVideoShown(token(placement), adInfo.getPlatform());
        }
    }

    /**
     * Revenue goes to analytics only, in this order: UnitySta, ToolKit's revenue, then Firebase's
     * ad impression and eCPM events. Unity gets no message for it.
     */
    @Override
    public void onRevenuePaid(DGAdPlacement placement, DGAdInfo info) {
        AdInfo adInfo = toAdInfo(info);
        UnitySta.onRevenuePaid(adInfo);
        ToolKitHelper.onAdRevenue(adInfo);
        UnityFirebase.logAdImpressionEvent(adInfo);
        UnityFirebase.logAdEcpmEvent(adInfo);
    }

    /**
     * Banner refresh results are not forwarded, whether the refresh succeeds or fails.
     */
    @Override
    public void onBannerDidRefresh(DGAdPlacement placement, String ad) {
    }

    @Override
    public void onBannerDidFailToRefresh(DGAdPlacement placement, String ad) {
    }

    /**
     * UnitySta gets the dismissal for any ad type, but Unity hears only about interstitial and
     * rewarded placements.
     */
    @Override
    public void onPlacementDismissed(DGAdPlacement placement, DGAdInfo info) {
        AdInfo adInfo = toAdInfo(info);
        UnitySta.onAdDidDismiss(adInfo, placement.getPlacement());
        dismissed(placement, adInfo.getPlatform());
    }

    /**
     * A full-screen ad that could not show ends for the game as a dismissed one.
     */
    private static void dismissed(DGAdPlacement placement, String platform) {
        // Banners, native ads and any other type fall through with no message.
        if (placement.getAdtype() == DGAdType.Interstitial) {
            UnityMessenger.onInterstitialDismissed(token(placement), platform);
        } else if (placement.getAdtype() == DGAdType.RewardedVideo) {
            UnityMessenger.onRewardedVideoDismissed(token(placement), platform);
        }
    }

    /**
     * A failure to show reaches only Unity, as a dismissal, with no statistics event. The platform
     * name comes straight from DGAdConfig because no AdInfo is built.
     */
    @Override
    public void onPlacementFailedToShow(DGAdPlacement placement, DGAdInfo info) {
        dismissed(placement, DGAdConfig.platformToString(info.getPlatform()));
    }

    /**
     * UnitySta records the reward, with the placement name, before Unity is told that the video
     * completed.
     */
    @Override
    public void onRewardedVideoPlayCompleted(DGAdPlacement placement, DGAdInfo info) {
        AdInfo adInfo = toAdInfo(info);
        UnitySta.onAdRewarded(adInfo, placement.getPlacement());
        UnityMessenger.onRewardedVideoCompleted(token(placement), adInfo.getPlatform());
    }

    /**
     * Handled exactly like onPlacementFailedToShow: the same dismissal message, and no statistics.
     */
    @Override
    public void onRewardedVideoDidFailToPlay(DGAdPlacement placement, DGAdInfo info) {
        dismissed(placement, DGAdConfig.platformToString(info.getPlatform()));
    }

    /**
     * Both SDK init callbacks are ignored. Only onAdMediationDidLaunch tells the game about
     * start-up.
     */
    @Override
    public void onSdkInitStart(String selfAndMax) {
    }

    @Override
    public void onSdkInitComplete(String selfAndMax) {
    }

    /**
     * Tells Unity that the mediation has launched, with no token or platform attached.
     */
    @Override
    public void onAdMediationDidLaunch() {
        UnityMessenger.onEcpmLaunched();
    }

    /**
     * One shown ad: its type ("fullscreen", "rewardedvideo", "banner", ... as DGAdConfig.AD_TYPE_*),
     * network ("facebook", "adsense", ... as DGAdConfig.PLATFORM_*), grade and eCPM price.
     */
    public static class AdInfo {
        private final String adType;
        private final String platform;
        /**
         * isHighGradeAd compares this grade with High.
         */
        private final DGAdCacheGroupGrade adGrade;
        private final double price;
        private final String currency;
        /**
         * Filled by toAdInfo from DGAdInfo's platform id.
         */
        private final String unitId;
        private final String networkPlacementId;
        private final String transactionId;
        private final boolean isSubs;
        private final boolean isMaxMediation;

        /**
         * Stores each value as given, with no null checks or validation.
         */
        public AdInfo(String adType, String platform, DGAdCacheGroupGrade adGrade, double price, String currency,
                      String unitId, String networkPlacementId, String transactionId, boolean isSubs,
                      boolean isMaxMediation) {
            this.adType = adType;
            this.platform = platform;
            this.adGrade = adGrade;
            this.price = price;
            this.currency = currency;
            this.unitId = unitId;
            this.networkPlacementId = networkPlacementId;
            this.transactionId = transactionId;
            this.isSubs = isSubs;
            this.isMaxMediation = isMaxMediation;
        }

        public String getAdType() {
            return adType;
        }

        public String getPlatform() {
            return platform;
        }

        public DGAdCacheGroupGrade getAdGrade() {
            return adGrade;
        }

        // eCPM: price per 1000 impressions
        public double getPrice() {
            return price;
        }

        public String getCurrency() {
            return currency;
        }

        public String getUnitId() {
            return unitId;
        }

        public String getNetworkPlacementId() {
            return networkPlacementId;
        }

        public String getTransactionId() {
            return transactionId;
        }

        // shown by a network other than AdMob, Google Ad Manager and Facebook
        public boolean getIsSubs() {
            return isSubs;
        }

        public boolean isMaxMediation() {
            return isMaxMediation;
        }

        /**
         * Compares the exact lowercase text from DGAdConfig, case-sensitively, unlike
         * isFacebookAd.
         */
        public boolean isInterstitialAd() {
            return "fullscreen".equals(adType);
        }

        public boolean isRewardedAd() {
            return "rewardedvideo".equals(adType);
        }

        /**
         * True for interstitial and rewarded ads only; banners and native ads count as not
         * full-screen here.
         */
        public boolean isFullScreenAd() {
            return isInterstitialAd() || isRewardedAd();
        }

        public boolean isHighGradeAd() {
            return adGrade == DGAdCacheGroupGrade.High;
        }

        /**
         * Ignores case, so "Facebook" and "FACEBOOK" both match.
         */
        public boolean isFacebookAd() {
            return "facebook".equalsIgnoreCase(platform);
        }
    }
}
