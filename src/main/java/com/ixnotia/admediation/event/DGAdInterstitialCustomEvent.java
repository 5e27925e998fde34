/*
 * Abstract base for interstitial ad adapters: a subclass loads an ad with loadInterstitial,
 * reports readiness through isReady and displays it with showInterstitial. Events for load,
 * failure, click, display, dismissal, expiry, leaving the app and paid revenue go through the
 * Listener interface.
 */
package com.ixnotia.admediation.event;

import android.content.Context;

import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.Map;

public abstract class DGAdInterstitialCustomEvent extends DGAdCustomEvent {

    /**
     * Holds one listener per instance and starts as null, so callers of getAdListener must handle
     * a missing listener.
     */
    private Listener mAdListener = null;

    public interface Listener {
        void onInterstitialLoaded();

        void onInterstitialFailed(DGAdErrorCode errorCode);

        void onInterstitialClicked();

        void onInterstitialShown();

        void onInterstitialDismissed();

        void onInterstitialExpired();

        void onLeaveApplication();

        void onRevenuePaid(double revenue, String currency);
    }


    public Listener getAdListener() {
        return this.mAdListener;
    }

    public void setAdListener(Listener listener) {
        this.mAdListener = listener;
    }

    public abstract boolean isReady();

    public abstract void loadInterstitial(Context context, Listener listener, Map<String, Object> localExtras);

    public abstract void showInterstitial();

    public String getCreativeId() {
        return "";
    }
}
