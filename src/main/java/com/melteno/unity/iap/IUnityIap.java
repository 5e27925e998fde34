package com.melteno.unity.iap;

import android.content.Context;

/**
 * The purchase side as the game calls it: setup with a callback for every asynchronous result,
 * then purchases, subscriptions, product queries and restore.
 */
public interface IUnityIap {
    boolean isIapSetup();

    boolean isSubsSetup();

    boolean isIapSupported();

    boolean isSubsSupported();

    boolean isAdRemoved();

    String getSubsUrl();

    IUnityPurchase[] getSubs();

    /**
     * Every asynchronous result of the other calls arrives through the callback given here.
     */
    void setup(Context context, UnityIapCallback callback);

    void purchase(String sku);

    void subs(String sku);

    void updateSubs(String oldSku, String sku);

    void querySkuDetails(String[] skus);

    void restore();

    void testReset();
}
