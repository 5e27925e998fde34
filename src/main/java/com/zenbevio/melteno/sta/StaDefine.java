package com.zenbevio.melteno.sta;

/**
 * Switches of the statistics events and the flags that BuyTop waits for.
 * Event A is on during the first 7 install days, B during the first 14, C while the app has been
 * opened on at most 7 distinct days (as NewAdEvent sets them).
 */
public class StaDefine {
    public static final int EVENT_A_DURATION = 7;
    public static final int EVENT_B_DURATION = 14;
    public static final int EVENT_C_DURATION = 7;

    /**
     * All three switches start on, so every event is sent until updateEventSwitch first runs.
     */
    private static boolean isEventAOn = true;
    private static boolean isEventBOn = true;
    private static boolean isEventCOn = true;
    // the game has reported the country
    private static boolean isCountryCodeSuccess = false;
    // the TopX config (S3) is loaded
    private static boolean isS3RequestSuccess = false;

    /**
     * Recomputes all three switches on each call, with inclusive limits: installDay 7 keeps A on
     * and 8 turns it off; installDay 14 keeps B on; totalDays 8 turns C off.
     */
    public static void updateEventSwitch(int installDay, int totalDays) {
        isEventAOn = installDay <= EVENT_A_DURATION;
        isEventBOn = installDay <= EVENT_B_DURATION;
        isEventCOn = totalDays <= EVENT_C_DURATION;
    }

    public static boolean isEventAOn() {
        return isEventAOn;
    }

    public static boolean isEventBOn() {
        return isEventBOn;
    }

    public static boolean isEventCOn() {
        return isEventCOn;
    }

    public static boolean isCountryCodeSuccess() {
        return isCountryCodeSuccess;
    }

    public static void setCountryCodeSuccess(boolean success) {
        isCountryCodeSuccess = success;
    }

    public static boolean isS3RequestSuccess() {
        return isS3RequestSuccess;
    }

    public static void setS3RequestSuccess(boolean success) {
        isS3RequestSuccess = success;
    }

    public enum EventType {
        A, B, C
    }

    // HAD: high grade ads, AFAD: interstitial ads, HAFAD: interstitials once a high one was seen,
    // NAD: middle grade or better
    public enum AdType {
        HAD, AFAD, HAFAD, NAD
    }
}
