/*
 * Adapts a Play Billing Purchase to IUnityPurchase by passing each getter through to it, except
 * the SKU type, which the caller supplies.
 */
package com.melteno.iap.googleplay;

import com.android.billingclient.api.Purchase;
import com.melteno.unity.iap.IUnityPurchase;
import com.melteno.unity.iap.UnitySkuType;

/**
 * A Play purchase as the game sees it; like the rest of DDIap, only its first SKU counts.
 */
public class PurchaseImpl implements IUnityPurchase {
    private final Purchase mPurchase;
    /**
     * Given by the creator at construction, not derived from the purchase.
     */
    private final UnitySkuType mSkuType;

    public PurchaseImpl(Purchase purchase, UnitySkuType skuType) {
        mPurchase = purchase;
        mSkuType = skuType;
    }

    @Override
    public String getSku() {
        return mPurchase.getSkus().get(0);
    }

    @Override
    public UnitySkuType getSkuType() {
        return mSkuType;
    }

    @Override
    public long getPurchaseTime() {
        return mPurchase.getPurchaseTime();
    }

    @Override
    public int getQuantity() {
        return mPurchase.getQuantity();
    }

    @Override
    public String getOrderId() {
        return mPurchase.getOrderId();
    }

    @Override
    public String getPurchaseToken() {
        return mPurchase.getPurchaseToken();
    }

    @Override
    public boolean isAutoRenewing() {
        return mPurchase.isAutoRenewing();
    }
}
