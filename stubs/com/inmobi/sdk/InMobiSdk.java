/*
 * Stand-in for the InMobi SDK's InMobiSdk: whether the SDK was initialised (by the MAX InMobi adapter in
 * the app; nothing initialises it in the stand-in unless a test does).
 */
package com.inmobi.sdk;

public class InMobiSdk {
    private static boolean sInitialized;

    public static boolean isSDKInitialized() {
        return sInitialized;
    }

    /** The stand-in's control, for tests. */
    public static void setSDKInitialized(boolean initialized) {
        sInitialized = initialized;
    }
}
