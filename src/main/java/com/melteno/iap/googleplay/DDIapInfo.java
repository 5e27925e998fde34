/*
 * A per-sku record that pairs a sku with whether buying it should remove ads, built by the chained
 * setters.
 */
package com.melteno.iap.googleplay;

/**
 * feature: 商品属性
 */
public class DDIapInfo {
    private String mSku = null;
    /**
     * Defaults to true until setNoAd changes it.
     */
    private boolean mNoAd = true;

    public static DDIapInfo build(String sku, boolean isNoAd) {
        return new DDIapInfo().setSku(sku).setNoAd(isNoAd);
    }
    public String getSku() {
        return mSku;
    }

    public DDIapInfo setSku(String sku) {
        mSku = sku;
        return this;
    }

    public boolean isNoAd() {
        return mNoAd;
    }

    public DDIapInfo setNoAd(boolean noAd) {
        mNoAd = noAd;
        return this;
    }
}
