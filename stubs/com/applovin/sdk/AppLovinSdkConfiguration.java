/*
 * Stand-in for AppLovin MAX's AppLovinSdkConfiguration: the country the SDK initialised with.
 */
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
    private final String mCountryCode;

    public AppLovinSdkConfiguration(String countryCode) {
        mCountryCode = countryCode;
    }

    public String getCountryCode() {
        return mCountryCode;
    }
}
