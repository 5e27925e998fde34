package com.ixnotia.admediation;

/**
 * Told when the close button of a native ad (DGAdNativeHelper.NativeAd.setEnableClose) is tapped.
 */
public interface DGAdNativeHelperListener {
    void onCloseNative(DGAdNativeHelper.NativeAd nativeAd);
}
