/*
 * Stand-in for the InMobi SDK's InMobiSdk: whether the SDK was initialised (by MAX's InMobi adapter in the
 * app; here by the AppLovin stand-in when it initialises).
 */
package com.inmobi.sdk;

public class InMobiSdk {
    private static boolean sInitialized;

    public static boolean isSDKInitialized() {
        return sInitialized;
    }

    /** Set by the AppLovin stand-in as MAX initialises the networks it mediates. */
    public static void setSDKInitialized(boolean initialized) {
        sInitialized = initialized;
    }
}
