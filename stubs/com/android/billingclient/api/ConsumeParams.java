/*
 * Stand-in for Google Play Billing Library 4 (com.android.billingclient.api): the purchase token to
 * consume.
 */
package com.android.billingclient.api;

public class ConsumeParams {
    private String mToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getPurchaseToken() {
        return mToken;
    }

    public static class Builder {
        private final ConsumeParams mParams = new ConsumeParams();

        public Builder setPurchaseToken(String purchaseToken) {
            mParams.mToken = purchaseToken;
            return this;
        }

        /**
         * Unlike the library's build(), this accepts an unset purchase token.
         */
        public ConsumeParams build() {
            return mParams;
        }
    }
}
