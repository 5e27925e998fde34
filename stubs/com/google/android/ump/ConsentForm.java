/*
 * Stand-in for Google's User Messaging Platform (UMP) consent SDK: the consent form, shown as a
 * plain dialog with "Consent" and "Do not consent". The answer is stored by the consent
 * information; the dismissed listener then hears a null error.
 */
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;

public class ConsentForm {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    private final ConsentInformation info;

    ConsentForm(ConsentInformation info) {
        this.info = info;
    }

    public void show(Activity activity, final OnConsentFormDismissedListener listener) {
        UserMessagingPlatform.record("show form");
        new AlertDialog.Builder(activity)
                .setTitle("Consent")
                .setMessage("This app asks for your consent to use your data for personalised ads.")
                .setCancelable(false)
                .setPositiveButton("Consent", (dialog, which) -> {
                    info.answer(true);
                    listener.onConsentFormDismissed(null);
                })
                .setNegativeButton("Do not consent", (dialog, which) -> {
                    info.answer(false);
                    listener.onConsentFormDismissed(null);
                })
                .show();
    }
}
