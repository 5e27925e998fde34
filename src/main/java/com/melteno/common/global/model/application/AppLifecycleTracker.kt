/*
 * Registered as an Application activity lifecycle observer: the started and stopped callbacks move
 * a counter, and collectors of either exposed flow see true while any activity is started.
 */
package com.melteno.common.global.model.application

import android.app.Activity
import android.app.Application
import android.os.Bundle
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Counts started activities: the app is in the foreground while at least one is started. The state
 * only emits when it changes.
 */
class AppLifecycleTracker : Application.ActivityLifecycleCallbacks {
    private var startedActivities = 0
    private val foreground = MutableStateFlow(false)
    val isAppInForeground: StateFlow<Boolean> = foreground
    /**
     * The same flow as isAppInForeground under a second name; both read one state.
     */
    val isAppOnForeground: StateFlow<Boolean> = foreground

    override fun onActivityStarted(activity: Activity) {
        startedActivities++
        foreground.value = startedActivities > 0
    }

    override fun onActivityStopped(activity: Activity) {
        // The guard keeps the count at zero or above if a stop arrives without a matching start,
        // such as for an activity started before registration.
        if (startedActivities > 0) startedActivities--
        foreground.value = startedActivities > 0
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
