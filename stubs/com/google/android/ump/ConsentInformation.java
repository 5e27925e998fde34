/*
 * Stand-in for Google's User Messaging Platform (UMP) consent SDK: the app's consent state. An
 * update needs a connected network; it finds the user's region from the debug geography when one
 * is set, else from the SIM or locale country. Users in the EEA, the UK or Switzerland need
 * consent until they have answered the form; others need none and get no form. The answer is kept
 * in the stand-in's own preferences (and, as TCF data, in the default ones) until reset().
 * Callbacks arrive on the main thread.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class ConsentInformation {
    public interface ConsentStatus {
        int UNKNOWN = 0;
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    static final String VENDOR_CONSENTS = "IABTCF_VendorConsents";
    private static final String PREFS = "ump_stand_in";
    private static final String KEY_ANSWERED = "answered";
    private static final Set<String> CONSENT_REGION = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT",
            "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO", "GB", "CH"));

    final Context context;
    private int consentStatus = ConsentStatus.UNKNOWN;
    private boolean formAvailable = false;

    ConsentInformation(Context context) {
        this.context = context;
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         final OnConsentInfoUpdateSuccessListener success,
                                         final OnConsentInfoUpdateFailureListener failure) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            UserMessagingPlatform.record("requestConsentInfoUpdate: no network");
            post(() -> failure.onConsentInfoUpdateFailure(
                    new FormError(FormError.ErrorCode.INTERNET_ERROR, "No internet connection.")));
            return;
        }
        boolean inRegion = inConsentRegion(params);
        UserMessagingPlatform.record("requestConsentInfoUpdate: consent region " + inRegion
                + ", under age " + params.isTagForUnderAgeOfConsent());
        formAvailable = inRegion;
        if (!inRegion) {
            consentStatus = ConsentStatus.NOT_REQUIRED;
        } else {
            consentStatus = prefs().getBoolean(KEY_ANSWERED, false) ? ConsentStatus.OBTAINED : ConsentStatus.REQUIRED;
        }
        post(success::onConsentInfoUpdateSuccess);
    }

    public boolean isConsentFormAvailable() {
        return formAvailable;
    }

    public int getConsentStatus() {
        return consentStatus;
    }

    /** Forgets the answer and the TCF data written for it. */
    public void reset() {
        UserMessagingPlatform.record("reset");
        consentStatus = ConsentStatus.UNKNOWN;
        formAvailable = false;
        prefs().edit().clear().commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(VENDOR_CONSENTS).commit();
    }

    /** The user's answer to the form: kept, and written as the TCF vendor consents ("0" for none). */
    void answer(boolean agree) {
        UserMessagingPlatform.record("answer: " + (agree ? "consent" : "do not consent"));
        prefs().edit().putBoolean(KEY_ANSWERED, true).commit();
        // The SDK writes full TCF data, with one bit per vendor; here only this key is written.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(VENDOR_CONSENTS, agree ? "1" : "0").commit();
        consentStatus = ConsentStatus.OBTAINED;
    }

    private boolean inConsentRegion(ConsentRequestParameters params) {
        ConsentDebugSettings debug = params.getConsentDebugSettings();
        // The geography is forced on any device here, while the SDK applies it only to listed test
        // devices.
        if (debug != null && debug.getDebugGeography() != ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_DISABLED) {
            return debug.getDebugGeography() == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA;
        }
        // The region comes from the SIM or locale here, while the SDK learns it from its server.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = tm == null ? null : tm.getSimCountryIso();
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        return CONSENT_REGION.contains(country.toUpperCase(Locale.US));
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
