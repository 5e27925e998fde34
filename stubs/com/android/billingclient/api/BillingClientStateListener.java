/*
 * Stand-in for Google Play Billing Library 4 (com.android.billingclient.api): receives the end of
 * the connection setup and a lost connection.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);

    void onBillingServiceDisconnected();
}
