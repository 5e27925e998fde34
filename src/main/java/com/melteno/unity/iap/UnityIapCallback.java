/*
 * The game supplies this callback to setup. It reports setup, the start, success or failure of a
 * purchase, product detail queries and subscription updates.
 */
package com.melteno.unity.iap;

/**
 * Receives every asynchronous purchase result of IUnityIap.
 */
public interface UnityIapCallback {
    void onIapSetupDidFinish(boolean success);

    void onIapPurchaseDidStart(String sku, IUnitySkuDetails details);

    void onIapPurchaseDidFinish(IUnityPurchase purchase, IUnitySkuDetails details);

    void onIapPurchaseDidFail(String sku, IUnitySkuDetails details, String error);

    void onIapQuerySkuDetailDidSucceed(IUnitySkuDetails[] details);

    void onIapSubscriptionDidUpdate(IUnityPurchase[] purchases);
}
