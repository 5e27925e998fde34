/*
 * Pixel and dip conversions use the display density; with a null context they fall back to the
 * system's display metrics.
 */
package com.ixnotia.admediation.common;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Converts between dips and pixels with the display density.
 */
public class DGAdDips {
    public static float asFloatPixels(float dips, Context context) {
        return dips * metrics(context).density;
    }

    public static float dipsToFloatPixels(float dips, Context context) {
        return asFloatPixels(dips, context);
    }

    public static int dipsToIntPixels(float dips, Context context) {
        // Adding 0.5 before truncating rounds to nearest for positive values, e.g. 3 dips at
        // density 1.5 gives 4.5 + 0.5 = 5 pixels.
        return (int) (asFloatPixels(dips, context) + 0.5f);
    }

    public static int screenWidthAsIntDips(Context context) {
        DisplayMetrics metrics = metrics(context);
        // Screen size in pixels divided by density, rounded the same way.
        return (int) (metrics.widthPixels / metrics.density + 0.5f);
    }

    public static int screenHeightAsIntDips(Context context) {
        DisplayMetrics metrics = metrics(context);
        return (int) (metrics.heightPixels / metrics.density + 0.5f);
    }

    private static DisplayMetrics metrics(Context context) {
        return (context != null ? context.getResources() : Resources.getSystem()).getDisplayMetrics();
    }
}
