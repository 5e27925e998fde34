/*
 * Stand-in for Firebase Crashlytics (Google services SDK, not on Maven Central): records and prints the
 * exceptions, custom keys and log lines it is given.
 */
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseCrashlytics {
    /** Everything reported, oldest first; custom keys as last set. */
    public static final List<Throwable> exceptions = Collections.synchronizedList(new ArrayList<>());
    public static final Map<String, String> customKeys = new ConcurrentHashMap<>();
    public static final List<String> logs = Collections.synchronizedList(new ArrayList<>());

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    /**
     * Unlike the SDK, this needs no default FirebaseApp; the SDK throws IllegalStateException
     * without one.
     */
    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        exceptions.add(throwable);
        System.out.println("Crashlytics exception " + throwable);
    }

    public void setCustomKey(String key, String value) {
        customKeys.put(key, value);
        System.out.println("Crashlytics key " + key + "=" + value);
    }

    public void setCustomKeys(CustomKeysAndValues keysAndValues) {
        for (Map.Entry<String, String> entry : keysAndValues.keysAndValues.entrySet()) {
            setCustomKey(entry.getKey(), entry.getValue());
        }
    }

    public void log(String message) {
        logs.add(message);
        System.out.println("Crashlytics log " + message);
    }
}
