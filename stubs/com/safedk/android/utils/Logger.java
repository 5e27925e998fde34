/*
 * Stand-in for SafeDK (AppLovin's ad-quality SDK, left by its bytecode instrumentation): its debug log.
 */
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
