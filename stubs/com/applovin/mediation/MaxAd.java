/*
 * Stand-in for AppLovin MAX's MaxAd: what a loaded ad reports about itself. The stand-in's ads come
 * from MAX's own network ("AppLovin") and carry the revenue MAX gives them (none in the stand-in).
 */
package com.applovin.mediation;

import java.util.UUID;

public class MaxAd {
    private final MaxAdFormat mFormat;
    private final String mAdUnitId;
    private final String mPlacement;
    private final String mCreativeId = UUID.randomUUID().toString();

    public MaxAd(MaxAdFormat format, String adUnitId, String placement) {
        mFormat = format;
        mAdUnitId = adUnitId;
        mPlacement = placement;
    }

    public MaxAdFormat getFormat() {
        return mFormat;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public String getNetworkName() {
        return "AppLovin";
    }

    public String getNetworkPlacement() {
        return mAdUnitId;
    }

    public String getPlacement() {
        return mPlacement;
    }

    public double getRevenue() {
        return 0;
    }

    public String getCreativeId() {
        return mCreativeId;
    }

    public String getAdReviewCreativeId() {
        return mCreativeId;
    }

    public MaxAdWaterfallInfo getWaterfall() {
        return new MaxAdWaterfallInfo(null);
    }

    public String getDspId() {
        return null;
    }

    public String getDspName() {
        return null;
    }
}
