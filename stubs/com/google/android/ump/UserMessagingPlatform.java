/*
 * Stand-in for Google's User Messaging Platform (UMP) consent SDK: UserMessagingPlatform. Only the
 * members the project calls, plus the stand-in's own control for tests: the user's answer to the
 * consent form on screen (answerForm), which UMP stores as the IABTCF_VendorConsents preference.
 */
package com.google.android.ump;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

public class UserMessagingPlatform {
    private static ConsentInformation sConsentInformation;
    static ConsentForm sShowing;

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (sConsentInformation == null) sConsentInformation = new ConsentInformation(context.getApplicationContext());
        return sConsentInformation;
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener success, OnConsentFormLoadFailureListener failure) {
        ConsentInformation info = getConsentInformation(context);
        post(() -> {
            if (info.isConsentFormAvailable()) success.onConsentFormLoadSuccess(new ConsentForm(info));
            else failure.onConsentFormLoadFailure(new FormError(1, "No available form"));
        });
    }

    // ----- the stand-in's controls, for tests -----

    public static boolean isFormShowing() {
        return sShowing != null;
    }

    /** The user answers the form on screen: consent to the vendors or not. */
    public static void answerForm(Context context, boolean consent) {
        ConsentForm form = sShowing;
        sShowing = null;
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit()
                .putString("IABTCF_VendorConsents", consent ? "1" : "0").commit();
        if (form != null) form.dismiss();
    }

    public static synchronized void reset() {
        sConsentInformation = null;
        sShowing = null;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
