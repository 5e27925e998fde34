/*
 * Stand-in for Google Play Billing Library 4 (com.android.billingclient.api): the client of the
 * Play store. It connects, answers product queries for the ids asked, and holds the purchases the
 * store knows. It answers unpaid: a purchase flow ends with USER_CANCELED unless a test's own call,
 * addPurchase, adds a purchase of that product while the flow is open; addPurchase is the only way
 * a purchase comes into being. Answers come on the main thread. Every call is recorded in calls and
 * printed.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ERROR = 6;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    /** Every call made to the store, oldest first, e.g. "launchBillingFlow coins". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    /** The purchases the store holds, by product type. */
    private static final Map<String, List<Purchase>> sOwned = new HashMap<>();
    /** Purchase flows that are open: the product and the purchase that pays it, if one was added. */
    private static final List<Flow> sFlows = new ArrayList<>();

    private final PurchasesUpdatedListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mReady;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * A test's own call: the store now holds this purchase of a product of skuType ("inapp" or
     * "subs"), given as Play's purchase JSON and its signature. An open purchase flow of that
     * product ends paid with it.
     */
    public static synchronized void addPurchase(String skuType, String purchaseJson, String signature) throws JSONException {
        Purchase purchase = new Purchase(purchaseJson, signature);
        owned(skuType).add(purchase);
        record("addPurchase " + skuType + " " + purchase.getSkus().get(0));
        for (Flow flow : sFlows) {
            if (flow.sku.equals(purchase.getSkus().get(0)) && flow.paid == null) {
                flow.paid = purchase;
                break;
            }
        }
    }

    /** Forgets every purchase, open flow and recorded call (tests share one JVM). */
    public static synchronized void reset() {
        sOwned.clear();
        sFlows.clear();
        calls.clear();
    }

    public void startConnection(final BillingClientStateListener listener) {
        record("startConnection");
        // Setup always finishes with OK here, while Play Billing can end it with an error code,
        // for example when billing is unavailable.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mReady = true;
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    public void endConnection() {
        record("endConnection");
        mReady = false;
    }

    public boolean isReady() {
        return mReady;
    }

    /**
     * The feature name is ignored: every feature counts as supported while connected, whereas Play
     * Billing answers for each feature separately.
     */
    public BillingResult isFeatureSupported(String feature) {
        return state();
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        record("queryPurchases " + skuType);
        final BillingResult result = state();
        final List<Purchase> purchases = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase purchase : owned(skuType)) {
                purchases.add(copy(purchase));
            }
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(result, purchases);
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        record("querySkuDetails " + params.getSkuType() + " " + params.getSkusList());
        final BillingResult result = state();
        final List<SkuDetails> details = new ArrayList<>();
        try {
            // Every id asked for gets details holding only its id and type, with no price or
            // title, whereas Play Billing leaves out ids it does not know.
            for (String sku : params.getSkusList()) {
                details.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", params.getSkuType()).toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(result, result.getResponseCode() == BillingResponseCode.OK ? details : null);
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.getSkuDetails().getSku();
        String old = params.getOldSkuPurchaseToken();
        record("launchBillingFlow " + sku + (old != null ? " replacing " + old : ""));
        final Flow flow = new Flow(sku);
        synchronized (BillingClient.class) {
            sFlows.add(flow);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (BillingClient.class) {
                    sFlows.remove(flow);
                }
                if (flow.paid != null) {
                    mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""),
                            Collections.singletonList(copy(flow.paid)));
                } else {
                    mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED,
                            "The purchase flow ended unpaid."), null);
                }
            }
        });
        return state();
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String token = params.getPurchaseToken();
        record("consume " + token);
        final BillingResult result;
        synchronized (BillingClient.class) {
            Purchase purchase = find(token);
            if (purchase != null) {
                for (List<Purchase> list : sOwned.values()) {
                    list.remove(purchase);
                }
            }
            result = purchase != null ? state() : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Not owned.");
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(result, token);
            }
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        record("acknowledge " + params.getPurchaseToken());
        final BillingResult result;
        synchronized (BillingClient.class) {
            Purchase purchase = find(params.getPurchaseToken());
            if (purchase != null) {
                purchase.mAcknowledged = true;
            }
            result = purchase != null ? state() : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Not owned.");
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(result);
            }
        });
    }

    private BillingResult state() {
        return mReady ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected.");
    }

    private static List<Purchase> owned(String skuType) {
        List<Purchase> list = sOwned.get(skuType);
        if (list == null) {
            list = new ArrayList<>();
            sOwned.put(skuType, list);
        }
        return list;
    }

    private static Purchase find(String token) {
        for (List<Purchase> list : sOwned.values()) {
            for (Purchase purchase : list) {
                if (purchase.getPurchaseToken() != null && purchase.getPurchaseToken().equals(token)) {
                    return purchase;
                }
            }
        }
        return null;
    }

    /** The app gets its own copy: the store's record changes (acknowledged) without changing it. */
    private static Purchase copy(Purchase purchase) {
        try {
            Purchase copy = new Purchase(purchase.getOriginalJson(), purchase.getSignature());
            copy.mAcknowledged = purchase.mAcknowledged;
            return copy;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void record(String call) {
        calls.add(call);
        System.out.println("billing " + call);
    }

    private static class Flow {
        final String sku;
        Purchase paid;

        Flow(String sku) {
            this.sku = sku;
        }
    }

    public static class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * Has no effect in this stub.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds with or without a listener and whether or not enablePendingPurchases was called,
         * while Play Billing's build throws in either case.
         */
        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }
}
