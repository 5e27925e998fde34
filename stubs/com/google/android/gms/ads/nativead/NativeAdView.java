/*
 * Stand-in for Google Mobile Ads' NativeAdView: the view a native ad is shown in. Once it holds an ad
 * and is on screen it reports the ad's impression (once); a tap on it reports a click.
 */
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    private NativeAd mNativeAd;

    public NativeAdView(Context context) {
        super(context);
    }

    public void setNativeAd(NativeAd nativeAd) {
        mNativeAd = nativeAd;
        setOnClickListener(v -> {
            if (mNativeAd != null) mNativeAd.click();
        });
        if (isAttachedToWindow()) nativeAd.impression();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mNativeAd != null) mNativeAd.impression();
    }

    public void destroy() {
        mNativeAd = null;
        setOnClickListener(null);
    }
}
