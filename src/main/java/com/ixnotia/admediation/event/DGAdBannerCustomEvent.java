package com.ixnotia.admediation.event;

import android.content.Context;
import android.view.View;

import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.Map;

/**
 * Base for banner custom events: subclasses load with loadBanner and hand the loaded view over
 * through DGAdBannerCustomEventListener.
 */
public abstract class DGAdBannerCustomEvent extends DGAdCustomEvent {

    /**
     * Callbacks from one banner event. onBannerLoaded hands over the view to be placed on screen.
     * onBannerFailed ends the load with an error code.
     */
    public interface DGAdBannerCustomEventListener {
        void onBannerLoaded(View bannerView);

        void onBannerFailed(DGAdErrorCode errorCode);

        void onBannerClicked();

        void onBannerImpression();
    }

    /**
     * getAdListener returns null until setAdListener is called, so callers check for null.
     */
    private DGAdBannerCustomEventListener mAdListener = null;

    public DGAdBannerCustomEventListener getAdListener() {
        return mAdListener;
    }

    public void setAdListener(DGAdBannerCustomEventListener listener) {
        mAdListener = listener;
    }

    /**
     * extras carry the unit id under the network's key and the banner size in dp as Integer
     * values under "adWidth" and "adHeight".
     */
    public abstract void loadBanner(Context context, DGAdBannerCustomEventListener listener, Map<String, Object> extras);
}
