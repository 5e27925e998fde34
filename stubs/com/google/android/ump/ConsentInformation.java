/*
 * Stand-in for UMP's ConsentInformation: consent is required for a device in the EEA or the UK (by its
 * locale's country), or under an EEA debug geography, until the form is answered.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ConsentInformation {
    private static final List<String> EEA = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR",
            "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO", "GB");

    public static class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    private final Context mContext;
    private int mStatus = ConsentStatus.UNKNOWN;

    ConsentInformation(Context context) {
        mContext = context;
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
        UserMessagingPlatform.post(() -> {
            if (mStatus != ConsentStatus.OBTAINED) {
                int geography = params.getDebugGeography();
                boolean eea = geography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA
                        || (geography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_DISABLED
                        && EEA.contains(Locale.getDefault().getCountry()));
                mStatus = eea ? ConsentStatus.REQUIRED : ConsentStatus.NOT_REQUIRED;
            }
            success.onConsentInfoUpdateSuccess();
        });
    }

    public boolean isConsentFormAvailable() {
        return mStatus == ConsentStatus.REQUIRED || mStatus == ConsentStatus.OBTAINED;
    }

    public int getConsentStatus() {
        return mStatus;
    }

    public void reset() {
        mStatus = ConsentStatus.UNKNOWN;
    }

    void setObtained() {
        mStatus = ConsentStatus.OBTAINED;
    }
}
