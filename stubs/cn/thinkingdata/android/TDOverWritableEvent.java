/*
 * Stand-in for the ThinkingData Android SDK's TDOverWritableEvent (cn.thinkingdata.android, 2.x API):
 * an overwritable event, recorded by ThinkingAnalyticsSDK.track with its type.
 */
package cn.thinkingdata.android;

import org.json.JSONObject;

public class TDOverWritableEvent extends ThinkingAnalyticsEvent {
    public TDOverWritableEvent(String name, JSONObject properties, String eventId) {
        super("overwritable", name, properties, eventId);
    }
}
