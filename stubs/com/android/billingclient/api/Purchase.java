/*
 * Stand-in for Google Play Billing Library 4 (com.android.billingclient.api): a purchase record,
 * read from its JSON (productId, orderId, packageName, purchaseTime, purchaseState, purchaseToken,
 * quantity, autoRenewing, acknowledged) and carried with its signature.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class Purchase {
    /** The states of a purchase; "purchaseState" in the JSON holds one of them (PURCHASED when absent). */
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String mOriginalJson;
    private final String mSignature;
    private final JSONObject mJson;
    boolean mAcknowledged;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mJson = new JSONObject(jsonPurchaseInfo);
        mAcknowledged = mJson.optBoolean("acknowledged");
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    /**
     * Only "productId" is read, so a purchase of several products gives one sku here; the library
     * reads the "productIds" list.
     */
    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        skus.add(mJson.optString("productId"));
        return skus;
    }

    public int getPurchaseState() {
        return mJson.optInt("purchaseState", PurchaseState.PURCHASED);
    }

    public boolean isAcknowledged() {
        return mAcknowledged;
    }

    public String getPackageName() {
        return mJson.optString("packageName");
    }

    public String getOrderId() {
        return mJson.optString("orderId", null);
    }

    public long getPurchaseTime() {
        return mJson.optLong("purchaseTime");
    }

    public int getQuantity() {
        return mJson.optInt("quantity", 1);
    }

    public String getPurchaseToken() {
        return mJson.optString("purchaseToken", null);
    }

    public boolean isAutoRenewing() {
        return mJson.optBoolean("autoRenewing");
    }
}
