package com.melteno.unity.iap;

/**
 * The kind of a product: a subscription, a consumable, or an entitlement (owned once, not consumed).
 */
public enum UnitySkuType {
    SUBSCRIPTION,
    CONSUMABLE,
    ENTITLED
}
