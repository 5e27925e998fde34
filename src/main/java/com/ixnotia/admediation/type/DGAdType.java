/*
 * Ad categories, each holding a distinct single-bit long value, so callers can combine them into
 * masks. parse turns one exact value back into its constant, and the predicates sort constants
 * into the full-screen group (interstitial, rewarded video) and the banner group.
 */
package com.ixnotia.admediation.type;

public enum DGAdType {
    /// 未知
    Unknown(0),
    /// 手机横幅
    Banner(1 << 0),
    /// 大号横幅
    Hbanner(1 << 1),
    /// 平板横幅
    Bbanner(1 << 2),
    /// 同插屏
    Interstitial(1 << 3),
    /// 视频
    RewardedVideo(1 << 4),
    /// 同本土
    Native(1 << 5),
    ;

    private final long mValue;

    private DGAdType(long value) {
        this.mValue = value;
    }

    public long getValue() {
        return this.mValue;
    }

    /**
     * Only exact single-bit values match. parse(8) gives Interstitial, but a combined mask such as
     * 3 (Banner|Hbanner), 0, or any other unmatched value falls through to Unknown.
     */
    public static DGAdType parse(long value) {
        if (value == DGAdType.Banner.getValue()) {
            return DGAdType.Banner;
        }
        if (value == DGAdType.Hbanner.getValue()) {
            return DGAdType.Hbanner;
        }
        if (value == DGAdType.Bbanner.getValue()) {
            return DGAdType.Bbanner;
        }
        if (value == DGAdType.Interstitial.getValue()) {
            return DGAdType.Interstitial;
        }
        if (value == DGAdType.RewardedVideo.getValue()) {
            return DGAdType.RewardedVideo;
        }
        if (value == DGAdType.Native.getValue()) {
            return DGAdType.Native;
        }
        return DGAdType.Unknown;
    }

    public boolean isFullScreenAd() {
        return DGAdType.Interstitial == this || isRewardedAd();
    }

    /**
     * True for every constant except Interstitial and RewardedVideo, including Unknown.
     */
    public boolean disabledByNoAd() {
        return DGAdType.Interstitial != this  && !isRewardedAd();
    }

    public boolean isRewardedAd() {
        return DGAdType.RewardedVideo == this;
    }

    public boolean isBanner() {
        return DGAdType.Banner == this || DGAdType.Hbanner == this || DGAdType.Bbanner == this;
    }
}
