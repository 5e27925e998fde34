/*
 * Stand-in for the ThinkingData Android SDK's TDPresetProperties (cn.thinkingdata.android, 2.x
 * API): the properties the SDK adds to every event by itself, here the device id.
 */
package cn.thinkingdata.android;

public class TDPresetProperties {
    public final String deviceId;

    TDPresetProperties(String deviceId) {
        this.deviceId = deviceId;
    }
}
