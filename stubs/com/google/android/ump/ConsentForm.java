/*
 * Stand-in for UMP's ConsentForm: shown until the user answers it (UserMessagingPlatform.answerForm).
 */
package com.google.android.ump;

import android.app.Activity;

public class ConsentForm {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    private final ConsentInformation mInformation;
    private OnConsentFormDismissedListener mListener;

    ConsentForm(ConsentInformation information) {
        mInformation = information;
    }

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        mListener = listener;
        UserMessagingPlatform.sShowing = this;
    }

    void dismiss() {
        mInformation.setObtained();
        if (mListener != null) mListener.onConsentFormDismissed(null);
    }
}
