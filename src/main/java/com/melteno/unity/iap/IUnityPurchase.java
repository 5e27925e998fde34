package com.melteno.unity.iap;

/**
 * A purchase as the game sees it (UnityPurchase turns it into JSON).
 */
public interface IUnityPurchase {
    String getSku();

    UnitySkuType getSkuType();

    long getPurchaseTime();

    int getQuantity();

    String getOrderId();

    String getPurchaseToken();

    boolean isAutoRenewing();
}
