/*
 * Stand-in for Amazon Publisher Services' AdRegistration (the APS SDK's entry point): holds the app key
 * and the settings it is given; bid requests (DTBAdRequest) answer only once an app key is registered.
 */
package com.amazon.device.ads;

import android.content.Context;

public class AdRegistration {
    private static AdRegistration sInstance;
    private static DTBAdNetworkInfo sAdNetworkInfo;
    private static String[] sMraidVersions;
    private static MRAIDPolicy sMraidPolicy;
    private static boolean sTesting;
    private static boolean sLogging;
    private final String mAppKey;

    private AdRegistration(String appKey) {
        mAppKey = appKey;
    }

    public static synchronized AdRegistration getInstance(String appKey, Context context) {
        if (sInstance == null || !sInstance.mAppKey.equals(appKey)) sInstance = new AdRegistration(appKey);
        return sInstance;
    }

    public static boolean isInitialized() {
        return sInstance != null;
    }

    public static String getAppKey() {
        return sInstance == null ? null : sInstance.mAppKey;
    }

    public static void setAdNetworkInfo(DTBAdNetworkInfo info) {
        sAdNetworkInfo = info;
    }

    public static DTBAdNetworkInfo getAdNetworkInfo() {
        return sAdNetworkInfo;
    }

    public static void setMRAIDSupportedVersions(String[] versions) {
        sMraidVersions = versions;
    }

    public static void setMRAIDPolicy(MRAIDPolicy policy) {
        sMraidPolicy = policy;
    }

    public static void enableTesting(boolean enabled) {
        sTesting = enabled;
    }

    public static void enableLogging(boolean enabled) {
        sLogging = enabled;
    }

    public static boolean isTestMode() {
        return sTesting;
    }

    /** The stand-in's control, for tests: forgets the registration. */
    public static synchronized void reset() {
        sInstance = null;
        sAdNetworkInfo = null;
    }
}
