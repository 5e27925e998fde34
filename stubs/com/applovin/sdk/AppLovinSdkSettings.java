/*
 * Stand-in for AppLovin MAX's AppLovinSdkSettings: holds the settings it is given.
 */
package com.applovin.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppLovinSdkSettings {
    private boolean mVerboseLogging;
    private final Map<String, String> mExtraParameters = new HashMap<>();
    private List<String> mTestDeviceAdvertisingIds = new ArrayList<>();

    public void setVerboseLogging(boolean enabled) {
        mVerboseLogging = enabled;
    }

    public boolean isVerboseLoggingEnabled() {
        return mVerboseLogging;
    }

    public void setExtraParameter(String key, String value) {
        mExtraParameters.put(key, value);
    }

    public Map<String, String> getExtraParameters() {
        return mExtraParameters;
    }

    public void setTestDeviceAdvertisingIds(List<String> ids) {
        mTestDeviceAdvertisingIds = new ArrayList<>(ids);
    }

    public List<String> getTestDeviceAdvertisingIds() {
        return mTestDeviceAdvertisingIds;
    }
}
