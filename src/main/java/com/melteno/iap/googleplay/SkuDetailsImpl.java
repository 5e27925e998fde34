/*
 * Wraps Play product details with a SKU type supplied by the caller, and hands the game their
 * original JSON.
 */
package com.melteno.iap.googleplay;

import com.android.billingclient.api.SkuDetails;
import com.melteno.unity.iap.IUnitySkuDetails;
import com.melteno.unity.iap.UnitySkuType;

/**
 * A Play product's details as the game sees them.
 */
public class SkuDetailsImpl implements IUnitySkuDetails {
    private final SkuDetails mDetails;
    private final UnitySkuType mSkuType;

    public SkuDetailsImpl(SkuDetails details, UnitySkuType skuType) {
        mDetails = details;
        mSkuType = skuType;
    }

    @Override
    public String getOriginalJson() {
        return mDetails.getOriginalJson();
    }
}
