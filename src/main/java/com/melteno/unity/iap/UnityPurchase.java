/*
 * Wraps an IUnityPurchase and turns it into JSON for Unity. toJSON always writes the sku, sku
 * type, purchase time and quantity. It adds the order id and purchase token only when they are
 * non-null, and autoRenewing only for SUBSCRIPTION items. toString pretty-prints that object with
 * a 4-space indent and returns null if serialization fails.
 */
package com.melteno.unity.iap;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityPurchase {
	public static final String kSku = "productId";
	public static final String kSkuType = "itemType";
	public static final String kPurchaseTime = "purchaseTime";
	public static final String kQuantity = "quantity";
	public static final String kOrderId = "orderId";
	public static final String kAutoRenewing = "autoRenewing";
	public static final String kPurchaseToken = "purchaseToken";
	
	public IUnityPurchase getPurchase() {
		return purchase;
	}
	
	private IUnityPurchase purchase;
	
	public UnityPurchase(IUnityPurchase p) {
		purchase = p;
	}
	
	public JSONObject toJSON() {
		JSONObject jobject = new JSONObject();
		try {
			jobject.put(kSku, purchase.getSku());
			jobject.put(kSkuType, purchase.getSkuType());
			jobject.put(kPurchaseTime, purchase.getPurchaseTime());
			jobject.put(kQuantity, purchase.getQuantity());
			if (purchase.getOrderId() != null) {
				jobject.put(kOrderId, purchase.getOrderId());
			}
			if (purchase.getPurchaseToken() != null) {
				jobject.put(kPurchaseToken, purchase.getPurchaseToken());
			}
			if (UnitySkuType.SUBSCRIPTION == 
					purchase.getSkuType()) {
				jobject.put(kAutoRenewing, purchase.isAutoRenewing());
			}
		} catch (JSONException e) {
			
		}
		// A JSONException is ignored, so the object is returned holding whichever fields were put
		// before the failure.
		return jobject;

	}
	
	@Override
	public String toString() {
		try {
			return toJSON().toString(4);
		} catch (JSONException e) {
			return null;
		}
	}
}
