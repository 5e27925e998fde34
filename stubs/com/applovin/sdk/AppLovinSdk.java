/*
 * Stand-in for AppLovin MAX's AppLovinSdk (the SDK's entry point). Only the members the project calls,
 * plus the stand-in's own controls for tests: it records what it is given, initialises with the
 * device's country, lets a test make loads of one ad unit fail or give its ads a revenue, and plays
 * the user's part on the full-screen ad on screen (click, close).
 */
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxError;
import com.inmobi.sdk.InMobiSdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AppLovinSdk {
    /** What the SDK was given, oldest first: "initialize", "load INTER <unit>", "show REWARDED <unit>", ... */
    public static final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private static final Map<String, Integer> sFailures = new HashMap<>();
    private static final Map<String, Double> sRevenues = new HashMap<>();
    private static AppLovinSdk sInstance;
    private static boolean sInitialized;

    private final AppLovinSdkSettings mSettings = new AppLovinSdkSettings();
    private String mMediationProvider;

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    /** A full-screen ad on screen, that the user can tap or close. */
    public interface Showing {
        void click();

        void close();
    }
    private static Showing sShowing;

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (sInstance == null) sInstance = new AppLovinSdk();
        return sInstance;
    }

    public AppLovinSdkSettings getSettings() {
        return mSettings;
    }

    public void setMediationProvider(String mediationProvider) {
        mMediationProvider = mediationProvider;
    }

    public String getMediationProvider() {
        return mMediationProvider;
    }

    public boolean isInitialized() {
        return sInitialized;
    }

    /**
     * Initialises on the main thread, with the networks it mediates (InMobi); the country is the device's,
     * as MAX's geolocation would give it.
     */
    public static void initializeSdk(Context context, SdkInitializationListener listener) {
        log.add("initialize");
        post(() -> {
            sInitialized = true;
            InMobiSdk.setSDKInitialized(true);
            if (listener != null) listener.onSdkInitialized(new AppLovinSdkConfiguration(Locale.getDefault().getCountry()));
        });
    }

    /**
     * Only logged here. MAX opens its mediation debugger screen.
     */
    public void showMediationDebugger() {
        log.add("showMediationDebugger");
    }

    // ----- the stand-in's controls, for tests -----

    /** Loads of this ad unit fail with the given MaxError code until reset(). */
    public static synchronized void failLoads(String adUnitId, int errorCode) {
        sFailures.put(adUnitId, errorCode);
    }

    /** The ads this ad unit loads carry this revenue (dollars per impression) until reset(). */
    public static synchronized void revenueFor(String adUnitId, double revenue) {
        sRevenues.put(adUnitId, revenue);
    }

    /** The user taps the full-screen ad on screen. */
    public static void clickAd() {
        if (sShowing != null) sShowing.click();
    }

    /** The user closes the full-screen ad on screen (a rewarded one was watched to its end). */
    public static void closeAd() {
        Showing ad = sShowing;
        sShowing = null;
        if (ad != null) ad.close();
    }

    public static boolean isShowingAd() {
        return sShowing != null;
    }

    public static synchronized void reset() {
        log.clear();
        sFailures.clear();
        sRevenues.clear();
        sShowing = null;
        sInitialized = false;
        InMobiSdk.setSDKInitialized(false);
        sInstance = null;
        AppLovinPrivacySettings.reset();
        com.applovin.mediation.ads.MaxRewardedAd.clearInstances();
    }

    public static void setShowing(Showing ad) {
        sShowing = ad;
    }

    public static synchronized MaxError failureFor(String adUnitId) {
        Integer code = sFailures.get(adUnitId);
        return code == null ? null : new MaxError(code, "Stand-in: load failed");
    }

    /** The revenue a test or the host script gave the ad unit's ads, 0 when none. */
    public static synchronized double revenueOf(String adUnitId) {
        Double revenue = sRevenues.get(adUnitId);
        return revenue == null ? 0 : revenue;
    }

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
