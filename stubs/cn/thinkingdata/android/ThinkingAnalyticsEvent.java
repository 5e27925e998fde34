/*
 * Stand-in for the ThinkingData Android SDK's ThinkingAnalyticsEvent (cn.thinkingdata.android, 2.x
 * API): the base of the special events, holding what they were made with.
 */
package cn.thinkingdata.android;

import org.json.JSONObject;

public abstract class ThinkingAnalyticsEvent {
    final String type;
    final String name;
    final JSONObject properties;
    final String eventId;

    ThinkingAnalyticsEvent(String type, String name, JSONObject properties, String eventId) {
        this.type = type;
        this.name = name;
        this.properties = properties;
        this.eventId = eventId;
    }
}
