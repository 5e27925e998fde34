/*
 * Holds a snapshot of one ad: its type, platform, unit ids, price and currency, cache grade,
 * creative and bidding details. It is filled either from a library adapter by build(DGAdAdapter)
 * or from an AppLovin MaxAd by build/buildWithTransId. Fields are written only inside those
 * factories; afterwards only currency, price and transaction id can change. The transaction id is
 * created lazily on first read, so repeated reads of one object agree while separate objects get
 * different ids.
 */
package com.ixnotia.admediation;

import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.ixnotia.admediation.type.DGAdCacheGroupGrade;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import java.util.UUID;

/**
 * This class contains ad information.
 */
public class DGAdInfo {

    private DGAdType      mAdType = DGAdType.Unknown; //种类
    private DGAdPlatform  mPlatform   = DGAdPlatform.Unknown; //平台
    /**
     * Price per thousand impressions. On the MaxAd path with no caller price it is revenue × 1000,
     * e.g. revenue 0.0025 gives 2.5.
     */
    private double        mPrice      = 0;        //收益
    private String        mPlatformId   = "";       //平台id
    private String        mCurrency = "USD"; //货币类型
    private String        mNetworkUnitId = "";
    private DGAdCacheGroupGrade mGrade = DGAdCacheGroupGrade.Default;
    private boolean       mIsSubs     = false;
    private String        mNetworkName = "";
    private String        mPlacement = "";
    /**
     * True only for objects made by buildWithTransId, and so by build(MaxAd, ...) as well.
     */
    private boolean       mIsMaxMediation = false;
    /**
     * This field and the four below have no default and stay null until a factory sets them;
     * adWaterfallTestName stays null when the MaxAd has no waterfall.
     */
    private String        mCreativeId;

    private String adReviewCreativeId; //creativeId used for ad review
    private String adWaterfallTestName; //Waterfall mediation testing identifier
    private String adDspId; //The id of the demand side platform (DSP) responsible for selling the ad.
    private String adDspName; //The name of the demand side platform (DSP) responsible for selling the ad.

    public DGAdType getAdType() {
        return mAdType;
    }

    public DGAdPlatform getPlatform() {
        return mPlatform;
    }

    public String getPlatformId() {
        return mPlatformId;
    }

    public double getPrice() {
        return mPrice;
    }

    public String getNetworkPlacementId() {
        return mNetworkUnitId;
    }

    public DGAdCacheGroupGrade getGrade() { return mGrade; }

    public boolean getIsSubs() {
        return mIsSubs;
    }

    public String getCurrency() { return mCurrency; }

    public String getCreativeId() {
        return mCreativeId;
    }

    public String getAdReviewCreativeId() {
        return adReviewCreativeId;
    }

    public String getAdDspId() {
        return adDspId;
    }

    public String getAdDspName() {
        return adDspName;
    }

    public String getAdWaterfallTestName() {
        return adWaterfallTestName;
    }

    public void setCurrency(String currency) {
        mCurrency = currency;
    }

    public void setPrice(double price) { mPrice = price; }

    public String getNetworkName() { return mNetworkName; }

    public String getPlacement() {return mPlacement;}

    public boolean isMaxMediation() { return mIsMaxMediation; }

    private String mTransactionId;
    /**
     * A null or empty id is replaced on read by a random UUID joined to the platform id with "-".
     * Setting "" through setTransactionId therefore makes the next read produce a fresh id.
     */
    public String getTransactionId() {
        if (TextUtils.isEmpty(mTransactionId)) {
            mTransactionId = UUID.randomUUID().toString() + "-" + mPlatformId;
        }
        return mTransactionId;
    }
    public void setTransactionId(String transactionId) { mTransactionId = transactionId; }

    /**
     * Copies every value straight from the adapter and marks the result as not coming from MAX.
     * Only the network name is derived here, from the platform.
     */
    public static DGAdInfo build(DGAdAdapter adAdapter) {
        DGAdInfo adInfo = new DGAdInfo();
        adInfo.mAdType = adAdapter.getAdType();
        adInfo.mPlatform = adAdapter.getPlatform();
        adInfo.mPlatformId = adAdapter.getPlatformId();
        adInfo.mNetworkUnitId = adAdapter.getNetworkUnitId();
        adInfo.mPrice = adAdapter.getPrice();
        adInfo.mCurrency = adAdapter.getCurrency();
        adInfo.mGrade = adAdapter.getGrade();
        adInfo.mIsSubs = adAdapter.isSubs();
        adInfo.mCreativeId = adAdapter.getCreativeId();
        adInfo.mIsMaxMediation = false;

        // Only these three platforms get a display name; any other platform keeps the empty
        // default.
        if(adInfo.mPlatform == DGAdPlatform.Admob) {
            adInfo.mNetworkName = "AdMob Network";
        } else if(adInfo.mPlatform == DGAdPlatform.Facebook) {
            adInfo.mNetworkName = "Meta Audience Network (bidding)";
        } else if (adInfo.mPlatform == DGAdPlatform.Unity) {
            adInfo.mNetworkName = "Unity Ads";
        }
        return adInfo;
    }

    public static DGAdInfo build(MaxAd ad, double price, String currency) {
        // Passing a null transId leaves the transaction id to be generated lazily by
        // getTransactionId.
        return buildWithTransId(ad, price, currency, null);
    }

    public static DGAdInfo buildWithTransId(MaxAd ad, double price, String currency, String transId) {
        DGAdInfo adInfo = new DGAdInfo();
        adInfo.mAdType = Supports.getAdType(ad);
        adInfo.mPlatform = Supports.getAdPlatform(ad);
        adInfo.mGrade = Supports.getGrade(ad);
        adInfo.mPlatformId = ad.getAdUnitId();
        adInfo.mNetworkUnitId = ad.getNetworkPlacement();
        adInfo.mNetworkName = ad.getNetworkName();
        adInfo.mPlacement = ad.getPlacement();
        adInfo.mIsMaxMediation = true;


        //价格
        if(price > 0) {
            // A positive caller price wins and brings its own currency. With no caller price the
            // currency stays at the default "USD".
            adInfo.mPrice = price;
            adInfo.mCurrency = currency;
        } else {
            // With no caller price, the reported revenue is scaled to a per-thousand figure.
            adInfo.mPrice = ad.getRevenue() * 1000; //公布价格
            //适配admob banner挖价格
            if(adInfo.mAdType.isBanner() && (DGAdPlatform.Admob == adInfo.mPlatform)) {
                // For AdMob banners, the manager's eCPM for placement "banner_0" and this network
                // placement replaces the revenue-derived price, but only when it is positive. For
                // example, 0 keeps revenue × 1000.
                double adPrice = DGAdMediationManager.getInstance().getEcpm("banner_0", ad.getNetworkPlacement());
                adInfo.mPrice = (adPrice > 0) ? adPrice : adInfo.mPrice;
            }
        }

        //CreativeId
        adInfo.mCreativeId = ad.getCreativeId();
        adInfo.adReviewCreativeId = ad.getAdReviewCreativeId();
        MaxAdWaterfallInfo waterfall = ad.getWaterfall();
        if (waterfall != null) {
            adInfo.adWaterfallTestName = waterfall.getTestName();
        }
        adInfo.adDspId = ad.getDspId();
        adInfo.adDspName = ad.getDspName();


        // 是否subs
        if (adInfo.mPlatform == DGAdPlatform.Admob ||
                adInfo.mPlatform == DGAdPlatform.GoogleAdManager ||
                adInfo.mPlatform == DGAdPlatform.Facebook)
            adInfo.mIsSubs = false;
        else {
            // Every platform not listed above, including Unknown, counts as subs.
            adInfo.mIsSubs = true;
        }

        // A non-empty transId overrides the lazy id. A null or empty one leaves generation to
        // getTransactionId.
        if(!TextUtils.isEmpty(transId))
            adInfo.setTransactionId(transId);

        return adInfo;
    }

}
