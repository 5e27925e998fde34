/*
 * Stand-in for AppLovin MAX's AppLovinPrivacySettings: holds the privacy flags it is given.
 */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    private static Boolean sAgeRestricted;
    private static Boolean sHasUserConsent;
    private static Boolean sDoNotSell;

    public static void setIsAgeRestrictedUser(boolean value, Context context) {
        sAgeRestricted = value;
    }

    public static void setHasUserConsent(boolean value, Context context) {
        sHasUserConsent = value;
    }

    public static void setDoNotSell(boolean value, Context context) {
        sDoNotSell = value;
    }

    public static Boolean isAgeRestrictedUser(Context context) {
        return sAgeRestricted;
    }

    public static Boolean hasUserConsent(Context context) {
        return sHasUserConsent;
    }

    public static Boolean isDoNotSell(Context context) {
        return sDoNotSell;
    }

    static void reset() {
        sAgeRestricted = null;
        sHasUserConsent = null;
        sDoNotSell = null;
    }
}
