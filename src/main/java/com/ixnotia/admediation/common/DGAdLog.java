package com.ixnotia.admediation.common;

import android.util.Log;

import java.util.Arrays;

/**
 * printf-style logging of the ad mediation. A message whose arguments don't match its format is
 * logged as it stands, followed by the arguments.
 */
public class DGAdLog {
    private static final String TAG = "DGAd";

    public static void v(String format, Object... args) {
        Log.v(TAG, format(format, args));
    }

    public static void d(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void w(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    public static void e(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    private static String format(String format, Object... args) {
        if (format == null) {
            // With no format only the arguments are logged, e.g. "[a, 1]".
            return String.valueOf(Arrays.toString(args));
        }
        if (args == null || args.length == 0) {
            // Without arguments the format isn't parsed, so a literal % is logged as it is.
            return format;
        }
        try {
            return String.format(format, args);
        } catch (RuntimeException e) {
            return format + " " + Arrays.toString(args);
        }
    }
}
