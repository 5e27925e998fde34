package com.melteno.common;

/** Logcat lines of the common parts, under one tag. Messages are written as given (no formatting). */
public class Log {
    private static final String TAG = "Melteno";

    public static void e(String message) {
        // String.valueOf writes a null message as the text "null".
        android.util.Log.e(TAG, String.valueOf(message));
    }

    public static void i(String message) {
        android.util.Log.i(TAG, String.valueOf(message));
    }
}
