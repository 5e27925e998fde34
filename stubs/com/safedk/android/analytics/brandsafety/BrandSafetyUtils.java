/*
 * Stand-in for SafeDK (AppLovin's ad-quality SDK, left by its bytecode instrumentation): records each
 * intent it is asked to check as a possible ad click, with the package named.
 */
package com.safedk.android.analytics.brandsafety;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BrandSafetyUtils {
    /** Each checked intent, as "package action", oldest first. */
    public static final List<String> adClicks = Collections.synchronizedList(new ArrayList<>());

    public static void detectAdClick(Intent intent, String packageName) {
        adClicks.add(packageName + " " + intent.getAction());
    }
}
