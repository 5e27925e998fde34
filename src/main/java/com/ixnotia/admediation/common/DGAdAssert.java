package com.ixnotia.admediation.common;

import android.os.Looper;
import android.util.Log;

/**
 * Checks of the ad mediation: a failed check is logged with its stack trace, and the code goes on.
 */
public class DGAdAssert {
    private static final String TAG = "DGAdAssert";

    public static void checkState(boolean expression) {
        checkState(expression, "state check failed");
    }

    /**
     * Logs instead of throwing, so a failed check never stops the caller; the exception is built
     * only to record the stack trace.
     */
    public static void checkState(boolean expression, String message) {
        if (!expression) {
            Log.e(TAG, message, new IllegalStateException(message));
        }
    }

    public static void checkNotNull(Object reference) {
        checkState(reference != null, "unexpected null");
    }

    /**
     * Holds only on the thread that runs the main looper.
     */
    public static void checkUiThread() {
        checkState(Looper.myLooper() == Looper.getMainLooper(), "not on the UI thread");
    }
}
