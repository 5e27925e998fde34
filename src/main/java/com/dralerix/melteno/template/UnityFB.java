/*
 * Sends an event name and its parameter bundle to Facebook App Events, through a Runnable handed
 * to Utils.run.
 */
package com.dralerix.melteno.template;

import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

/**
 * Facebook App Events counterpart of UnityFirebase.logEvent.
 */
public class UnityFB {
    public static void logEvent(final String eventName, final Bundle params) {
        Utils.run(new Runnable() {
            @Override
            public void run() {
                // A new logger is made for each event.
                AppEventsLogger.newLogger(Utils.getContext()).logEvent(eventName, params);
            }
        });
    }
}
