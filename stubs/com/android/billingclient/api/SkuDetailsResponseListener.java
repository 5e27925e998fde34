/*
 * Stand-in for Google Play Billing Library 4 (com.android.billingclient.api): receives the product details a query answers.
 */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList);
}
