package com.melteno.analytics.thinkingdata;

/**
 * The settings a ThinkingData instance starts with: the project's app id and receiver URL, the
 * values sent as super properties, and the sampling rate (percent of new players tracked).
 */
public class ThinkingDataConfig {
    private final String mAppId;
    private final String mServerUrl;
    private final int mAppOpenTime;
    private final String mCountryCode;
    private final String mBundleId;
    /**
     * A percentage: 25 tracks about one new player in four.
     */
    private final float mRate;

    /**
     * Values are stored as given; nothing is checked or defaulted here.
     */
    public ThinkingDataConfig(String appId, String serverUrl, int appOpenTime, String countryCode, String bundleId, float rate) {
        mAppId = appId;
        mServerUrl = serverUrl;
        mAppOpenTime = appOpenTime;
        mCountryCode = countryCode;
        mBundleId = bundleId;
        mRate = rate;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getServerUrl() {
        return mServerUrl;
    }

    public int getAppOpenTime() {
        return mAppOpenTime;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public String getBundleId() {
        return mBundleId;
    }

    public float getRate() {
        return mRate;
    }
}
