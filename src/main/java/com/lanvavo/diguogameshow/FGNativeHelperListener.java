package com.lanvavo.diguogameshow;

/**
 * Told when a house native ad is closed (FGNativeHelper.setListener).
 */
public interface FGNativeHelperListener {
    /**
     * Gets the closed ad, so one listener can serve several ads.
     */
    void onCloseNative(FGNativeAd ad);
}
