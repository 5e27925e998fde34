/*
 * Callbacks for the setup outcome, a finished or failed purchase, loaded product details and the
 * current subscriptions, each as arrays or single objects.
 */
package com.melteno.iap.googleplay;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

/**
 * DDIap's results, in Play Billing's own types.
 */
public interface DDIapCallback {
    void onIapSetupDidFinish(boolean success);

    void onIapPurchaseDidFinish(Purchase purchase);

    void onIapPurchaseDidFail(String sku, String error);

    void onIapQuerySkuDetailDidSucceed(SkuDetails[] skuDetails);

    void onIapSubscriptionDidUpdate(Purchase[] purchases);
}
