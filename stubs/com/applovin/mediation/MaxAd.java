/*
 * Stand-in for AppLovin MAX's MaxAd: what a loaded ad reports about itself. The stand-in's ads come
 * from MAX's own network ("AppLovin") and carry the revenue a test or the host script gave their ad
 * unit when they loaded (AppLovinSdk.revenueFor; 0 when none was given).
 */
package com.applovin.mediation;

import com.applovin.sdk.AppLovinSdk;

import java.util.UUID;

public class MaxAd {
    private final MaxAdFormat mFormat;
    private final String mAdUnitId;
    private final String mPlacement;
    private final String mCreativeId = UUID.randomUUID().toString();
    private final double mRevenue;

    public MaxAd(MaxAdFormat format, String adUnitId, String placement) {
        mFormat = format;
        mAdUnitId = adUnitId;
        mPlacement = placement;
        mRevenue = AppLovinSdk.revenueOf(adUnitId);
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

    /**
     * Gives the ad unit id. In MAX this is the mediated network's own placement id.
     */
    public String getNetworkPlacement() {
        return mAdUnitId;
    }

    public String getPlacement() {
        return mPlacement;
    }

    public double getRevenue() {
        return mRevenue;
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
