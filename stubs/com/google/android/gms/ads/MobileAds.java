/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads.MobileAds), the AdMob SDK's entry point.
 * Only the members the project calls, plus the stand-in's own controls for tests: it records every
 * load and show it is given, lets a test make loads of one ad unit fail, and plays the user's part on
 * the full-screen ad that is showing (click, close).
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MobileAds {
    /** What the SDK was given, oldest first: "initialize", "load banner <unit>", "show interstitial <unit>", ... */
    public static final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private static final Map<String, Integer> sFailures = new HashMap<>();
    private static RequestConfiguration sRequestConfiguration;
    private static boolean sInitialized;

    /** What InterstitialAd and RewardedAd share: the callbacks set on them and how they show. */
    public abstract static class Showable {
        private final String mKind;
        private final String mAdUnitId;
        private final ResponseInfo mResponseInfo = new ResponseInfo(java.util.UUID.randomUUID().toString());
        private FullScreenContentCallback mCallback;
        private OnPaidEventListener mPaidListener;
        private OnUserEarnedRewardListener mRewardListener;
        private boolean mShown;

        protected Showable(String kind, String adUnitId) {
            mKind = kind;
            mAdUnitId = adUnitId;
        }

        public void setFullScreenContentCallback(FullScreenContentCallback callback) {
            mCallback = callback;
        }

        public void setOnPaidEventListener(OnPaidEventListener listener) {
            mPaidListener = listener;
        }

        public ResponseInfo getResponseInfo() {
            return mResponseInfo;
        }

        protected void present(OnUserEarnedRewardListener rewardListener) {
            log.add("show " + mKind + " " + mAdUnitId);
            if (mShown) {
                post(() -> {
                    if (mCallback != null) mCallback.onAdFailedToShowFullScreenContent(
                            new AdError(1, "The ad has already been shown.", "com.google.android.gms.ads"));
                });
                return;
            }
            mShown = true;
            mRewardListener = rewardListener;
            sShowing = this;
            post(() -> {
                if (mCallback != null) mCallback.onAdShowedFullScreenContent();
                if (mCallback != null) mCallback.onAdImpression();
                // The paid event is always zero here, while the SDK reports what the ad actually
                // earned.
                if (mPaidListener != null) mPaidListener.onPaidEvent(new AdValue(0, "USD", 0));
            });
        }

        void click() {
            log.add("click " + mKind + " " + mAdUnitId);
            if (mCallback != null) mCallback.onAdClicked();
        }

        void close() {
            log.add("close " + mKind + " " + mAdUnitId);
            // The reward is always 1 "reward" here, while the SDK grants the amount and type set
            // for the ad unit.
            if (mRewardListener != null) {
                mRewardListener.onUserEarnedReward(new RewardItem() {
                    public int getAmount() { return 1; }
                    public String getType() { return "reward"; }
                });
            }
            if (mCallback != null) mCallback.onAdDismissedFullScreenContent();
        }

        protected static LoadAdError failureFor(String adUnitId) {
            return MobileAds.failureFor(adUnitId);
        }

        protected static void post(Runnable r) {
            MobileAds.post(r);
        }
    }
    static Showable sShowing;

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        log.add("initialize");
        post(() -> {
            sInitialized = true;
            if (listener != null) listener.onInitializationComplete(new InitializationStatus() {});
        });
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        log.add("setRequestConfiguration " + configuration.getTestDeviceIds());
        sRequestConfiguration = configuration;
    }

    /**
     * Null until set or after reset(), while the SDK returns a default configuration.
     */
    public static RequestConfiguration getRequestConfiguration() {
        return sRequestConfiguration;
    }

    // ----- the stand-in's controls, for tests -----

    /** Loads of this ad unit fail with the given LoadAdError code until cleared with reset(). */
    public static synchronized void failLoads(String adUnitId, int errorCode) {
        sFailures.put(adUnitId, errorCode);
    }

    /** The user taps the full-screen ad on screen. */
    public static void clickAd() {
        if (sShowing != null) sShowing.click();
    }

    /** The user closes the full-screen ad on screen (a rewarded one was watched to its end). */
    public static void closeAd() {
        Showable ad = sShowing;
        sShowing = null;
        if (ad != null) ad.close();
    }

    public static boolean isShowingAd() {
        return sShowing != null;
    }

    public static synchronized void reset() {
        log.clear();
        sFailures.clear();
        sShowing = null;
        sInitialized = false;
        sRequestConfiguration = null;
    }

    static synchronized LoadAdError failureFor(String adUnitId) {
        Integer code = sFailures.get(adUnitId);
        return code == null ? null : new LoadAdError(code, "Stand-in: load failed", "com.google.android.gms.ads");
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
