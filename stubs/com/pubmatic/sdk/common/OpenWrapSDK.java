/*
 * Stand-in for PubMatic OpenWrap's OpenWrapSDK: holds the settings it is given.
 */
package com.pubmatic.sdk.common;

import com.pubmatic.sdk.common.models.POBApplicationInfo;

public class OpenWrapSDK {
    public enum LogLevel { All, Verbose, Debug, Info, Warn, Error, Off }

    private static POBApplicationInfo sApplicationInfo;
    private static boolean sSSLEnabled = true;
    private static boolean sUseInternalBrowser;
    private static LogLevel sLogLevel = LogLevel.Warn;
    private static Boolean sCoppa;

    public static void setApplicationInfo(POBApplicationInfo info) {
        sApplicationInfo = info;
    }

    public static POBApplicationInfo getApplicationInfo() {
        return sApplicationInfo;
    }

    public static void setSSLEnabled(boolean enabled) {
        sSSLEnabled = enabled;
    }

    public static boolean isSSLEnabled() {
        return sSSLEnabled;
    }

    public static void setUseInternalBrowser(boolean use) {
        sUseInternalBrowser = use;
    }

    /**
     * Only stored here; no stub code logs, unlike the SDK, which filters its own log output by
     * this level.
     */
    public static void setLogLevel(LogLevel level) {
        sLogLevel = level;
    }

    public static void setCoppa(boolean enabled) {
        sCoppa = enabled;
    }

    public static Boolean getCoppa() {
        return sCoppa;
    }
}
