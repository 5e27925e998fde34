/*
 * Stand-in for Google Play Billing Library 4 (com.android.billingclient.api): receives the owned purchases a query answers.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases);
}
