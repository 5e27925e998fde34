package com.melteno.unity.iap;

/**
 * A purchase as the game sees it.
 */
public interface IUnityPurchase {
}
