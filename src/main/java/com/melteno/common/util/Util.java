package com.melteno.common.util;

import com.melteno.common.AppContext;
import com.tinypiece.android.common.app.FAppUtil;

public class Util {
    /** The app's manifest meta-data value as text (numbers included), or null when absent. */
    public static String getMetaData(String key) {
        // This reads from the application context, so callers need no Context of their own.
        return FAppUtil.getMetaData(AppContext.getContext(), key);
    }
}
