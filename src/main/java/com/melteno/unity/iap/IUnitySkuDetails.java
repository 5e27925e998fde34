package com.melteno.unity.iap;

/**
 * A product's details as the game sees them.
 */
public interface IUnitySkuDetails {
    /** The details as the store gave them, in JSON. */
    String getOriginalJson();
}
