/*
 * Stand-in for Google Play Billing Library 4 (com.android.billingclient.api): receives the end of a consume.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult result, String purchaseToken);
}
