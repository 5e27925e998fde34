/*
 * Builds a BillingClient in the constructor and starts connecting at once; the setup answer sets
 * mConnected, which the query methods check through isBillingSupported. A successful setup starts
 * queryPurchases and querySkuDetails, whose answers refill mSubscriptions and mSkuDetails;
 * launchBillingFlow and isSubscriptions read those caches, so a purchase can only be launched once
 * the details of its product have loaded. Purchase flow results come back through
 * onPurchasesUpdated, as this class is the client's listener. consumeAsync and ackAsync hand each
 * answer to the listener together with the purchase they were given. After destroy, the query,
 * consume, acknowledge and flow methods return without reaching the listener.
 */
package com.melteno.iap.googleplay;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Wraps the Play Billing client for DDIap: connects, then queries owned purchases and product
 * details at once; only purchases whose signature the app's public key verifies reach the listener
 * as bought, and a purchase flow's others reach it as a failed result.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";

    /**
     * Implemented by the owner; each method receives the outcome of one operation of this manager,
     * and setup is announced whether it succeeded or not.
     */
    public interface BillingUpdatesListener {
        void onBillingSetupFinished();

        void onConsumePurchase(Purchase purchase, BillingResult result);

        void onAcknowledgePurchase(Purchase purchase, BillingResult result);

        void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);

        void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList);
    }

    private final BillingUpdatesListener mListener;
    private final String mBase64PublicKey;
    private final List<String> mInAppSkus;
    private final List<String> mSubsSkus;
    /**
     * Set to null by destroy; each method that uses it checks for null first or goes through
     * isBillingSupported.
     */
    private BillingClient mBillingClient;
    /**
     * True only between a setup answered OK and a disconnect or destroy; only the constructor
     * starts a connection, so once false it stays false for this instance.
     */
    private boolean mConnected = false;
    /**
     * Details from the last complete answer, replaced as a whole by querySkuDetails;
     * getSkuDetails() hands out this same list, so callers see it change.
     */
    private final List<SkuDetails> mSkuDetails = new ArrayList<>();
    /**
     * Verified subscriptions; replaced by each successful subscription query, appended to by
     * onPurchasesUpdated, and null until either happens.
     */
    private Purchase[] mSubscriptions;

    /**
     * The SKU lists may be null or empty; such a list is skipped when details are queried.
     */
    public BillingManager(Context context, BillingUpdatesListener listener, String base64PublicKey,
                          List<String> inAppSkus, List<String> subsSkus) {
        mListener = listener;
        mBase64PublicKey = base64PublicKey;
        mInAppSkus = inAppSkus;
        mSubsSkus = subsSkus;
        // The library's builder requires pending purchases to be enabled; registering this object
        // as the listener routes every purchase flow result to onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // Any code other than OK leaves the manager disconnected, so every later query is
                // skipped.
                mConnected = result.getResponseCode() == BillingClient.BillingResponseCode.OK;
                // Success or failure, the listener hears of it; isBillingSupported tells which.
                mListener.onBillingSetupFinished();
                // Both queries are started back to back, and their answers may reach the listener
                // in either order.
                if (mConnected) {
                    queryPurchases();
                    querySkuDetails();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                mConnected = false;
            }
        });
    }

    /**
     * A second call finds the client already null and only resets mConnected.
     */
    public void destroy() {
        if (mBillingClient != null) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
        mConnected = false;
    }

    public boolean isBillingSupported() {
        return mBillingClient != null && mConnected;
    }

    /**
     * Asks the client on each call; without a connection it returns false before the client is
     * touched.
     */
    public boolean isSubscriptionSupported() {
        return isBillingSupported() && mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
                .getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Queries the in-app purchases, then the subscriptions, and answers both in one
     * onPurchasesUpdated, after the subscription list behind getSubscriptions is updated.
     */
    public void queryPurchases() {
        // Without a connection nothing is queried and the listener is not called.
        if (!isBillingSupported()) {
            return;
        }
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult result, final List<Purchase> inApp) {
                // A failed in-app query ends the chain: subscriptions are not queried and the
                // listener hears nothing.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.w(TAG, "queryPurchases inapp: " + result.getDebugMessage());
                    return;
                }
                // Without subscription support only in-app purchases are reported, and
                // mSubscriptions keeps its previous value.
                if (!isSubscriptionSupported()) {
                    mListener.onPurchasesUpdated(result, verified(inApp));
                    return;
                }
                mBillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> subs) {
                        // A failed subscription query drops the in-app answer too: neither list
                        // reaches the listener and mSubscriptions is unchanged.
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Log.w(TAG, "queryPurchases subs: " + result.getDebugMessage());
                            return;
                        }
                        // Example: 2 in-app purchases of which 1 verifies, plus 1 verified
                        // subscription, give mSubscriptions of length 1 and a listener list of 2,
                        // in-app first, paired with the subscription query's result.
                        List<Purchase> subscriptions = verified(subs);
                        mSubscriptions = subscriptions.toArray(new Purchase[0]);
                        List<Purchase> all = verified(inApp);
                        all.addAll(subscriptions);
                        mListener.onPurchasesUpdated(result, all);
                    }
                });
            }
        });
    }

    /**
     * Queries the details of the in-app products, then of the subscriptions, and answers both in
     * one onSkuDetailsResponse, after the cache behind getSkuDetails is filled.
     */
    public void querySkuDetails() {
        // Step 0 queries in-app products, step 1 subscriptions; the chain starts with nothing
        // found and no result yet.
        if (isBillingSupported()) {
            querySkuDetails(0, new ArrayList<SkuDetails>(), null);
        }
    }

    /**
     * Runs one step per call and recurses from each answer; found gathers the details and last
     * holds the result of the latest query that ran, null while none has.
     */
    private void querySkuDetails(final int step, final List<SkuDetails> found, BillingResult last) {
        // Past the last step the cache and listener are touched only if some query ran, so with
        // both SKU lists null or empty nothing is reported.
        if (step > 1) {
            if (last != null) {
                mSkuDetails.clear();
                mSkuDetails.addAll(found);
                // The listener gets its own copy, so the next refill of the cache does not change
                // the list it holds.
                mListener.onSkuDetailsResponse(last, new ArrayList<>(found));
            }
            return;
        }
        List<String> skus = step == 0 ? mInAppSkus : mSubsSkus;
        // A null or empty list, or a destroyed client, skips its step and keeps last as it was.
        // Example: no in-app SKUs and 3 subscription SKUs give a single query, at step 1.
        if (skus == null || skus.isEmpty() || mBillingClient == null) {
            querySkuDetails(step + 1, found, last);
            return;
        }
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus)
                .setType(step == 0 ? BillingClient.SkuType.INAPP : BillingClient.SkuType.SUBS).build();
        mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> list) {
                // A failed query reports null details and stops the chain: the later step does not
                // run and the cache keeps the previous answer.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    mListener.onSkuDetailsResponse(result, null);
                    return;
                }
                // A null list counts as no details, and the chain goes on.
                if (list != null) {
                    found.addAll(list);
                }
                querySkuDetails(step + 1, found, result);
            }
        });
    }

    /**
     * Linear search of the cache; null when details for sku were not requested or have not loaded
     * yet.
     */
    public SkuDetails getSkuDetails(String sku) {
        for (SkuDetails details : mSkuDetails) {
            if (details.getSku().equals(sku)) {
                return details;
            }
        }
        return null;
    }

    public List<SkuDetails> getSkuDetails() {
        return mSkuDetails;
    }

    /**
     * Returns the array itself; null before any subscription is known.
     */
    public Purchase[] getSubscriptions() {
        return mSubscriptions;
    }

    /**
     * The type from loaded details decides; before they load, membership in the configured
     * subscription SKUs decides.
     */
    public boolean isSubscriptions(String sku) {
        SkuDetails details = getSkuDetails(sku);
        if (details != null) {
            return BillingClient.SkuType.SUBS.equals(details.getType());
        }
        return mSubsSkus != null && mSubsSkus.contains(sku);
    }

    /**
     * Decides by the purchase's first SKU.
     */
    public boolean isSubscriptions(Purchase purchase) {
        return isSubscriptions(purchase.getSkus().get(0));
    }

    /**
     * After destroy this returns without calling the listener; otherwise the answer reaches the
     * listener paired with the purchase passed in.
     */
    public void consumeAsync(final Purchase purchase) {
        if (mBillingClient == null) {
            return;
        }
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        mBillingClient.consumeAsync(params, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult result, String purchaseToken) {
                mListener.onConsumePurchase(purchase, result);
            }
        });
    }

    /**
     * Acknowledges without consuming; the answer reaches the listener paired with the given
     * purchase, and after destroy nothing is sent.
     */
    public void ackAsync(final Purchase purchase) {
        if (mBillingClient == null) {
            return;
        }
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        mBillingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult result) {
                mListener.onAcknowledgePurchase(purchase, result);
            }
        });
    }

    public void launchBillingFlow(Activity activity, String sku) {
        launchBillingFlow(activity, sku, null);
    }

    /**
     * Changes the subscription oldSku to newSku; the old one's purchase token comes from the
     * subscription list. Without oldSku it is a plain purchase of newSku.
     */
    public void launchBillingFlow(Activity activity, String newSku, String oldSku) {
        // Without cached details for newSku the call returns silently, so querySkuDetails must
        // have loaded it first.
        SkuDetails details = getSkuDetails(newSku);
        if (mBillingClient == null || details == null) {
            return;
        }
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setSkuDetails(details);
        // The first subscription whose first SKU equals oldSku supplies the token; if none
        // matches, no update parameters are set and the flow buys newSku plainly.
        if (oldSku != null && mSubscriptions != null) {
            for (Purchase purchase : mSubscriptions) {
                if (oldSku.equals(purchase.getSkus().get(0))) {
                    builder.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                            .setOldSkuPurchaseToken(purchase.getPurchaseToken()).build());
                    break;
                }
            }
        }
        // The flow's outcome, even a failure to open, arrives in onPurchasesUpdated.
        mBillingClient.launchBillingFlow(activity, builder.build());
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Only OK results are filtered; any other code passes the client's purchases, possibly
        // null, through unchanged.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            List<Purchase> verified = verified(purchases);
            // Example: 3 purchases of which 1 fails verification: the listener first gets ERROR
            // with that 1, then OK with the other 2.
            if (purchases != null && verified.size() < purchases.size()) {
                // The dropped purchases fail, so that DDIap ends the purchase in flight.
                List<Purchase> dropped = new ArrayList<>(purchases);
                dropped.removeAll(verified);
                mListener.onPurchasesUpdated(BillingResult.newBuilder()
                        .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                        .setDebugMessage("Purchase signature does not verify.").build(), dropped);
            }
            // A subscription bought here is in the subscription list before the listener runs.
            for (Purchase purchase : verified) {
                // Relies on the details cache or the configured subscription SKUs to tell a
                // subscription apart.
                if (isSubscriptions(purchase)) {
                    List<Purchase> subscriptions = new ArrayList<>();
                    if (mSubscriptions != null) {
                        subscriptions.addAll(Arrays.asList(mSubscriptions));
                    }
                    subscriptions.add(purchase);
                    mSubscriptions = subscriptions.toArray(new Purchase[0]);
                }
            }
            // Sent even when empty, as when the client answers OK with a null list or every
            // purchase was dropped.
            mListener.onPurchasesUpdated(result, verified);
        } else {
            mListener.onPurchasesUpdated(result, purchases);
        }
    }

    /** The purchases whose signature the app's public key verifies; the others are dropped. */
    private List<Purchase> verified(List<Purchase> purchases) {
        // A new list on every call, even for null input, so callers may add to it as
        // queryPurchases does.
        List<Purchase> result = new ArrayList<>();
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                if (verify(purchase.getOriginalJson(), purchase.getSignature())) {
                    result.add(purchase);
                } else {
                    Log.w(TAG, "Purchase signature does not verify, dropped: " + purchase.getSkus());
                }
            }
        }
        return result;
    }

    private boolean verify(String signedData, String signature) {
        // A missing key, data or signature fails without attempting verification.
        if (mBase64PublicKey == null || mBase64PublicKey.isEmpty() || signedData == null
                || signature == null || signature.isEmpty()) {
            return false;
        }
        try {
            // The key is decoded from its Base64 X.509 form on every call; a malformed key throws
            // and ends in the catch as a failure.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(mBase64PublicKey, Base64.DEFAULT)));
            // Checks an RSA signature over SHA-1 of the original JSON's UTF-8 bytes against the
            // Base64-decoded signature.
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "Purchase signature check failed: " + e);
            return false;
        }
    }
}
