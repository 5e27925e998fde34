/*
 * Keeps at most one spinner dialog in a static field; both public calls run on the main thread via
 * AppContext.run.
 */
package com.melteno.common.ui;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ProgressBar;

import com.melteno.common.AppContext;

/** A modal spinner over the activity while something runs (e.g. a purchase); one at a time. */
public class LoadingIndicator {
    private static Dialog sDialog;

    public static void showProgress(final Activity activity, final boolean cancelable) {
        if (activity == null) {
            return;
        }
        AppContext.run(new Runnable() {
            @Override
            public void run() {
                // Closing the old dialog first keeps a repeat call from leaving an earlier spinner
                // on screen with no reference left to dismiss it.
                hide();
                Dialog dialog = new Dialog(activity);
                dialog.setContentView(new ProgressBar(activity));
                dialog.setCancelable(cancelable);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                sDialog = dialog;
            }
        });
    }

    public static void dismiss() {
        AppContext.run(new Runnable() {
            @Override
            public void run() {
                hide();
            }
        });
    }

    private static void hide() {
        if (sDialog != null) {
            if (sDialog.isShowing()) {
                sDialog.dismiss();
            }
            // Cleared even when the dialog is already hidden, so the field never holds a dead
            // dialog or its activity.
            sDialog = null;
        }
    }
}
