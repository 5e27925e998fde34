package com.melteno.analytics.thinkingdata;

import org.json.JSONObject;

/**
 * What the app adds to a ThinkingData instance: its tracking switch, a last look at each event's
 * properties, and the account changes.
 */
public interface ThinkingDataListener {
    /** Returns the properties to send; null sends the event without properties. */
    JSONObject onWillTrackEvent(String eventName, JSONObject properties);

    void onLoggedIn(String accountId);

    void onLoggedOut();

    /**
     * The tracking switch: when false, this instance does not track events.
     */
    boolean isOn();
}
