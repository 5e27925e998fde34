package com.zenbevio.melteno;

import com.melteno.common.ActivityLifecycleCallbacks;

/**
 * Activity lifecycle callbacks with empty bodies: override the ones you need.
 */
public class UnityActivityLifecycleCallbacks extends ActivityLifecycleCallbacks {
}
