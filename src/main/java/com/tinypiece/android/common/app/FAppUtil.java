package com.tinypiece.android.common.app;

import android.content.Context;

import com.ixnotia.admediation.common.DGAdUtils;

public class FAppUtil {
    /**
     * The &lt;application&gt; meta-data value for key as text, or null when absent. aapt stores a number
     * such as android:value="1" as an Integer, so every value is turned into its text.
     */
    public static String getMetaData(Context context, String key) {
        return DGAdUtils.getMetaData(context, key);
    }
}
