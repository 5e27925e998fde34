/*
 * Stand-in for Google Play Billing Library 4 (com.android.billingclient.api): the product ids and
 * the product type of a details query.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
    private List<String> mSkus = new ArrayList<>();
    private String mType;

    public static Builder newBuilder() {
        return new Builder();
    }

    public List<String> getSkusList() {
        return mSkus;
    }

    public String getSkuType() {
        return mType;
    }

    public static class Builder {
        private final SkuDetailsParams mParams = new SkuDetailsParams();

        public Builder setSkusList(List<String> skus) {
            mParams.mSkus = new ArrayList<>(skus);
            return this;
        }

        public Builder setType(String type) {
            mParams.mType = type;
            return this;
        }

        /**
         * Unlike the library's build(), which throws for an unset type or list, this accepts both.
         */
        public SkuDetailsParams build() {
            return mParams;
        }
    }
}
