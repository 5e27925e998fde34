/*
 * Stand-in for Meta Audience Network's AudienceNetworkAds (the SDK's entry point). Only the members the
 * project calls, plus the stand-in's own controls for tests: it records what it is given, lets a test
 * make loads of one placement fail, and plays the user's part on the rewarded video on screen.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AudienceNetworkAds {
    /** What the SDK was given, oldest first: "initialize", "load banner <placement>", ... */
    public static final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private static final Map<String, Integer> sFailures = new HashMap<>();
    private static boolean sInitialized;
    static RewardedVideoAd sShowing;

    public static boolean isInitialized(Context context) {
        return sInitialized;
    }

    public static void initialize(Context context) {
        log.add("initialize");
        sInitialized = true;
    }

    // ----- the stand-in's controls, for tests -----

    /** Loads of this placement fail with the given AdError code until reset(). */
    public static synchronized void failLoads(String placementId, int errorCode) {
        sFailures.put(placementId, errorCode);
    }

    /** The user taps the rewarded video on screen. */
    public static void clickAd() {
        if (sShowing != null) sShowing.userClick();
    }

    /** The user watches the rewarded video on screen to its end and closes it. */
    public static void closeAd() {
        RewardedVideoAd ad = sShowing;
        sShowing = null;
        if (ad != null) ad.userClose();
    }

    public static synchronized void reset() {
        log.clear();
        sFailures.clear();
        sShowing = null;
        sInitialized = false;
    }

    static synchronized AdError failureFor(String placementId) {
        Integer code = sFailures.get(placementId);
        return code == null ? null : new AdError(code, "Stand-in: load failed");
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
