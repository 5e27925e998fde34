package com.tinypiece.android.common.support;

import com.ixnotia.admediation.type.DGAdCacheGroupGrade;

/**
 * Ad support types handed from the ad mediation to statistics and analytics.
 */
public class ADSupport {

    /**
     * One shown ad: its type ("fullscreen", "rewardedvideo", "banner", ... as DGAdConfig.AD_TYPE_*),
     * network ("facebook", "adsense", ... as DGAdConfig.PLATFORM_*), grade and eCPM price.
     */
    public static class AdInfo {
        private final String adType;
        private final String platform;
        private final DGAdCacheGroupGrade adGrade;
        private final double price;
        private final String currency;
        private final String unitId;
        private final String networkPlacementId;
        private final String transactionId;
        private final boolean isSubs;
        private final boolean isMaxMediation;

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

        public boolean isInterstitialAd() {
            return "fullscreen".equals(adType);
        }

        public boolean isRewardedAd() {
            return "rewardedvideo".equals(adType);
        }

        public boolean isFullScreenAd() {
            return isInterstitialAd() || isRewardedAd();
        }

        public boolean isHighGradeAd() {
            return adGrade == DGAdCacheGroupGrade.High;
        }

        public boolean isFacebookAd() {
            return "facebook".equalsIgnoreCase(platform);
        }
    }
}
