package com.zenbevio.melteno;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

/**
 * Adjust calls of the statistics events: each event goes out under its Adjust event token.
 */
public class UnityAdjust {
    public static void adjustTrackEvent(String eventToken) {
        // A new event is built for each call, carrying only the token.
        Adjust.trackEvent(new AdjustEvent(eventToken));
    }

    public static void addSessionCallbackParameter(String key, String value) {
        // The parameter stays set until removeSessionCallbackParameter is called with the same
        // key.
        Adjust.addSessionCallbackParameter(key, value);
    }

    public static void removeSessionCallbackParameter(String key) {
        Adjust.removeSessionCallbackParameter(key);
    }
}
