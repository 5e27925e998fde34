/*
 * Stand-in for Firebase Cloud Messaging (Google services SDK, not on Maven Central): needs the default
 * FirebaseApp, as the SDK does, and hands out this install's push token, made once at random.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging sInstance;

    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static synchronized FirebaseMessaging getInstance() {
        FirebaseApp.getInstance();
        if (sInstance == null) {
            sInstance = new FirebaseMessaging();
        }
        return sInstance;
    }

    /**
     * Done at once here; the SDK asks FCM.
     */
    public Task<String> getToken() {
        return Task.completed(token, null);
    }
}
