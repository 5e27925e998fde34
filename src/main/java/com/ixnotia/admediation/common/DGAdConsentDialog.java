package com.ixnotia.admediation.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ixnotia.admediation.base.R;

/**
 * The SDK's own consent notice: its text, with links to the privacy policy and the terms of
 * service, and one button that gives consent.
 */
public class DGAdConsentDialog {
    public enum UrlType {
        Privacy, Terms
    }

    public interface Listener {
        void onClickUrl(UrlType url);

        void onDismissWithConsent(boolean consent);
    }

    /**
     * The links keep the notice open; only its button closes it.
     */
    public static void showConsent(Context context, final Listener listener) {
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.consent_title)
                .setMessage(R.string.consent_text)
                .setCancelable(false)
                .setPositiveButton(R.string.consent_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.onDismissWithConsent(true);
                    }
                })
                .setNeutralButton(R.string.consent_pp, null)
                .setNegativeButton(R.string.consent_terms, null)
                .create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> listener.onClickUrl(UrlType.Privacy));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> listener.onClickUrl(UrlType.Terms));
    }
}
