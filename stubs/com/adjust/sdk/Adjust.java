/*
 * Stand-in for the Adjust SDK: records and prints the push token and the events it is given.
 */
package com.adjust.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Adjust {
    /** The last push token given. */
    public static volatile String pushToken;

    /** The event token of every event tracked, oldest first. */
    public static final List<String> trackedEvents = Collections.synchronizedList(new ArrayList<>());

    public static void setPushToken(String token, Context context) {
        pushToken = token;
        System.out.println("Adjust push token " + token);
    }

    public static void trackEvent(AdjustEvent event) {
        trackedEvents.add(event.eventToken);
        System.out.println("Adjust event " + event.eventToken);
    }
}
