/*
 * Stand-in for Google Play Billing Library 4 (com.android.billingclient.api): the purchase token to
 * acknowledge.
 */
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    private String mToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getPurchaseToken() {
        return mToken;
    }

    public static class Builder {
        private final AcknowledgePurchaseParams mParams = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String purchaseToken) {
            mParams.mToken = purchaseToken;
            return this;
        }

        /**
         * Builds even when no token was set, unlike Play Billing, which throws in that case.
         */
        public AcknowledgePurchaseParams build() {
            return mParams;
        }
    }
}
