/*
 * Stand-in for UMP's ConsentDebugSettings: a debug geography and the test devices it applies to.
 */
package com.google.android.ump;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ConsentDebugSettings {
    public static class DebugGeography {
        public static final int DEBUG_GEOGRAPHY_DISABLED = 0;
        public static final int DEBUG_GEOGRAPHY_EEA = 1;
        public static final int DEBUG_GEOGRAPHY_NOT_EEA = 2;
    }

    private final int mDebugGeography;
    private final List<String> mTestDeviceHashedIds;

    private ConsentDebugSettings(int debugGeography, List<String> testDeviceHashedIds) {
        mDebugGeography = debugGeography;
        mTestDeviceHashedIds = testDeviceHashedIds;
    }

    int getDebugGeography() {
        return mDebugGeography;
    }

    public List<String> getTestDeviceHashedIds() {
        return mTestDeviceHashedIds;
    }

    public static class Builder {
        private int mDebugGeography;
        private final List<String> mIds = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder setDebugGeography(int debugGeography) {
            mDebugGeography = debugGeography;
            return this;
        }

        public Builder addTestDeviceHashedId(String hashedId) {
            mIds.add(hashedId);
            return this;
        }

        public ConsentDebugSettings build() {
            return new ConsentDebugSettings(mDebugGeography, mIds);
        }
    }
}
