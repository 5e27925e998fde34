/*
 * Stand-in for the ThinkingData Android SDK's TDUpdatableEvent (cn.thinkingdata.android, 2.x API):
 * an updatable event, recorded by ThinkingAnalyticsSDK.track with its type.
 */
package cn.thinkingdata.android;

import org.json.JSONObject;

public class TDUpdatableEvent extends ThinkingAnalyticsEvent {
    public TDUpdatableEvent(String name, JSONObject properties, String eventId) {
        super("updatable", name, properties, eventId);
    }
}
