package com.ixnotia.admediation.event;

import android.content.Context;

import com.ixnotia.admediation.natives.DGAdNativeAd;
import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.Map;

/**
 * Base of a network's native event (built by DGAdNativeFactory by class name, so a subclass keeps a
 * no-argument constructor): loadNativeAd loads one native ad and hands it to the listener.
 */
public abstract class DGAdNativeCustomEvent extends DGAdCustomEvent {

    /**
     * This is null until setAdListener is called, and an event may set it back to null when
     * invalidated, so callbacks check getAdListener before use.
     */
    private Listener mAdListener = null;

    /**
     * Callbacks from one loadNativeAd: loaded or failed first, then impressions and clicks on the
     * shown ad.
     */
    public interface Listener {
        void onNativeAdLoaded(DGAdNativeAd nativeAd);

        void onNativeAdFailed(DGAdErrorCode errorCode);

        void onNativeAdImpression();

        void onNativeAdClicked();
    }

    public Listener getAdListener() {
        return mAdListener;
    }

    public void setAdListener(Listener listener) {
        mAdListener = listener;
    }

    public abstract void loadNativeAd(Context context, Listener listener, Map<String, Object> localExtras);
}
