/*
 * Passes purchase-library events to two receivers: UnitySta for statistics and UnityMessenger for
 * the game. Where both receive an event, the statistics call comes first. Product details are sent
 * as a JSON array built from each product's original store JSON. Subscriptions are sent as an
 * array of UnityPurchase JSON, or as null when there are no purchases.
 */
package com.ixnotia.android.unity;

import com.fenrezo.UnityMessenger;
import com.melteno.unity.iap.IUnityPurchase;
import com.melteno.unity.iap.IUnitySkuDetails;
import com.melteno.unity.iap.UnityIapCallback;
import com.melteno.unity.iap.UnityPurchase;
import com.zenbevio.melteno.UnitySta;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The join of the purchase side: passes each result on to Unity (UnityMessenger) and to the
 * statistics (UnitySta), whose methods match the callback's.
 */
class IapCallback implements UnityIapCallback {
    @Override
    public void onIapSetupDidFinish(boolean success) {
        UnityMessenger.onIabSetupFinished(success);
    }

    @Override
    public void onIapPurchaseDidStart(String sku, IUnitySkuDetails details) {
        UnitySta.onIapStartPurchase(sku, details);
    }

    @Override
    public void onIapPurchaseDidFinish(IUnityPurchase purchase, IUnitySkuDetails details) {
        UnitySta.onIapPurchaseEvent(purchase, details);
        // The purchase is wrapped in UnityPurchase, and that wrapper's string form is what Unity
        // receives.
        UnityMessenger.onProductPurchaseSucceeded(new UnityPurchase(purchase).toString());
    }

    @Override
    public void onIapPurchaseDidFail(String sku, IUnitySkuDetails details, String error) {
        UnitySta.onIabPurchaseFailed(sku, details, error);
        // Unity gets only the sku and the error message; the details object goes to statistics
        // alone.
        UnityMessenger.onIapPurchaseFailure(sku, error);
    }

    /** The queried products go to Unity as a JSON array of the store's details of each. */
    @Override
    public void onIapQuerySkuDetailDidSucceed(IUnitySkuDetails[] details) {
        JSONArray products = new JSONArray();
        for (IUnitySkuDetails product : details) {
            try {
                // A product whose JSON does not parse is skipped, and the others are still sent.
                // With no products, an empty array is sent.
                products.put(new JSONObject(product.getOriginalJson()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        UnityMessenger.onProductValidateSucceeded(products.toString());
    }

    @Override
    public void onIapSubscriptionDidUpdate(IUnityPurchase[] purchases) {
        JSONArray products = null;
        // A null purchase list is sent on as null rather than as an empty array.
        if (purchases != null) {
            products = new JSONArray();
            for (IUnityPurchase purchase : purchases) {
                products.put(new UnityPurchase(purchase).toJSON());
            }
        }
        UnityMessenger.onSubscriptions(products);
    }
}
