/*
 * Stand-in for Google Play Billing Library 4 (com.android.billingclient.api): receives purchases bought or completed, and a purchase flow's end.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
