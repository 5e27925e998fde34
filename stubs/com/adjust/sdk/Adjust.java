/*
 * Stand-in for the Adjust SDK: records and prints the push token and the events it is given, each with
 * the session callback parameters set when it was tracked.
 */
package com.adjust.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Adjust {
    /** The last push token given. */
    public static volatile String pushToken;

    /** The event token of every event tracked, oldest first. */
    public static final List<String> trackedEvents = Collections.synchronizedList(new ArrayList<>());

    /** The session callback parameters as each event was tracked, in the order of trackedEvents. */
    public static final List<Map<String, String>> trackedSessionParameters = Collections.synchronizedList(new ArrayList<>());

    private static final Map<String, String> sessionCallbackParameters = new HashMap<>();

    public static void setPushToken(String token, Context context) {
        pushToken = token;
        System.out.println("Adjust push token " + token);
    }

    /**
     * Only records and prints the event; the SDK also sends it to Adjust.
     */
    public static void trackEvent(AdjustEvent event) {
        synchronized (sessionCallbackParameters) {
            trackedSessionParameters.add(new HashMap<>(sessionCallbackParameters));
            trackedEvents.add(event.eventToken);
            System.out.println("Adjust event " + event.eventToken + " " + sessionCallbackParameters);
        }
    }

    public static void addSessionCallbackParameter(String key, String value) {
        synchronized (sessionCallbackParameters) {
            sessionCallbackParameters.put(key, value);
        }
    }

    public static void removeSessionCallbackParameter(String key) {
        synchronized (sessionCallbackParameters) {
            sessionCallbackParameters.remove(key);
        }
    }
}
