/*
 * Stand-in for AppLovin MAX's MaxAdWaterfallInfo: the name of the A/B test the waterfall belongs to, if any.
 */
package com.applovin.mediation;

public class MaxAdWaterfallInfo {
    private final String mTestName;

    public MaxAdWaterfallInfo(String testName) {
        mTestName = testName;
    }

    public String getTestName() {
        return mTestName;
    }
}
