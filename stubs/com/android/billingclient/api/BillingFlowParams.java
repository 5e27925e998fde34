/*
 * Stand-in for Google Play Billing Library 4 (com.android.billingclient.api): what a purchase flow
 * sells (the product's details) and, for a subscription change, the old subscription's token.
 */
package com.android.billingclient.api;

public class BillingFlowParams {
    private SkuDetails mSkuDetails;
    private SubscriptionUpdateParams mUpdate;

    public static Builder newBuilder() {
        return new Builder();
    }

    public SkuDetails getSkuDetails() {
        return mSkuDetails;
    }

    /** The old subscription's purchase token, or null when the flow changes no subscription. */
    String getOldSkuPurchaseToken() {
        return mUpdate != null ? mUpdate.mOldToken : null;
    }

    public static class Builder {
        private final BillingFlowParams mParams = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            mParams.mSkuDetails = skuDetails;
            return this;
        }

        public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams update) {
            mParams.mUpdate = update;
            return this;
        }

        public BillingFlowParams build() {
            return mParams;
        }
    }

    public static class SubscriptionUpdateParams {
        private String mOldToken;

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private final SubscriptionUpdateParams mParams = new SubscriptionUpdateParams();

            public Builder setOldSkuPurchaseToken(String purchaseToken) {
                mParams.mOldToken = purchaseToken;
                return this;
            }

            public SubscriptionUpdateParams build() {
                return mParams;
            }
        }
    }
}
