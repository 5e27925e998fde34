/*
 * Stand-in for Amazon Publisher Services' DTBAdNetwork: the mediation the app uses.
 */
package com.amazon.device.ads;

public enum DTBAdNetwork {
    MAX, GOOGLE_AD_MANAGER, ADMOB, OTHER
}
