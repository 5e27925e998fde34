/*
 * Stand-in for UMP's ConsentRequestParameters.
 */
package com.google.android.ump;

public class ConsentRequestParameters {
    private final ConsentDebugSettings mDebugSettings;
    private final boolean mTagForUnderAgeOfConsent;

    private ConsentRequestParameters(ConsentDebugSettings debugSettings, boolean underAge) {
        mDebugSettings = debugSettings;
        mTagForUnderAgeOfConsent = underAge;
    }

    int getDebugGeography() {
        return mDebugSettings == null ? ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_DISABLED : mDebugSettings.getDebugGeography();
    }

    public boolean isTagForUnderAgeOfConsent() {
        return mTagForUnderAgeOfConsent;
    }

    public static class Builder {
        private ConsentDebugSettings mDebugSettings;
        private boolean mUnderAge;

        public Builder setConsentDebugSettings(ConsentDebugSettings debugSettings) {
            mDebugSettings = debugSettings;
            return this;
        }

        public Builder setTagForUnderAgeOfConsent(boolean underAge) {
            mUnderAge = underAge;
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters(mDebugSettings, mUnderAge);
        }
    }
}
