/*
 * Stand-in for the Facebook SDK core's App Events logger: records and prints every event it is given.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppEventsLogger {
    /** Every event logged, as "name params", oldest first. */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<>());

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        return new AppEventsLogger();
    }

    /**
     * Unlike the SDK's logger, nothing is uploaded.
     */
    public void logEvent(String eventName, Bundle parameters) {
        String line = eventName + " " + (parameters == null ? "{}" : parameters.toString());
        events.add(line);
        System.out.println("Facebook event " + line);
    }
}
