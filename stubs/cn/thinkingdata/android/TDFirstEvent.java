/*
 * Stand-in for the ThinkingData Android SDK's TDFirstEvent (cn.thinkingdata.android, 2.x API):
 * a first event, recorded by ThinkingAnalyticsSDK.track with its type.
 */
package cn.thinkingdata.android;

import org.json.JSONObject;

public class TDFirstEvent extends ThinkingAnalyticsEvent {
    public TDFirstEvent(String name, JSONObject properties) {
        super("first", name, properties, null);
    }
}
