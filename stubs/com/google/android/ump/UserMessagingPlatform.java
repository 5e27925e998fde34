/*
 * Stand-in for Google's User Messaging Platform (UMP) consent SDK: the entry point. One consent
 * information per application; a form loads only when the last update made one available. Every
 * call is recorded in calls.
 */
package com.google.android.ump;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserMessagingPlatform {
    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError error);
    }

    /** What the SDK was asked and answered, oldest first. */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    private static ConsentInformation sInformation;

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        Context app = context.getApplicationContext();
        if (sInformation == null || sInformation.context != app) {
            sInformation = new ConsentInformation(app);
        }
        return sInformation;
    }

    public static void loadConsentForm(Context context, final OnConsentFormLoadSuccessListener success,
                                       final OnConsentFormLoadFailureListener failure) {
        final ConsentInformation info = getConsentInformation(context);
        record("loadConsentForm: " + (info.isConsentFormAvailable() ? "loaded" : "none available"));
        ConsentInformation.post(() -> {
            if (info.isConsentFormAvailable()) {
                success.onConsentFormLoadSuccess(new ConsentForm(info));
            } else {
                failure.onConsentFormLoadFailure(
                        new FormError(FormError.ErrorCode.INVALID_OPERATION, "No available form can be built."));
            }
        });
    }

    static void record(String call) {
        calls.add(call);
    }
}
