/*
 * Stand-in for Google Play Billing Library 4 (com.android.billingclient.api): receives the end of an acknowledge.
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult result);
}
