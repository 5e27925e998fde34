/*
 * Stand-in for Firebase's FirebaseApp (Google services SDK, not on Maven Central): remembers that the
 * default app was initialized, which FirebaseMessaging needs first, as in the SDK.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp sDefault;

    public static synchronized FirebaseApp initializeApp(Context context) {
        // The context is unused here, while the SDK reads the app's options from it.
        if (sDefault == null) {
            sDefault = new FirebaseApp();
        }
        return sDefault;
    }

    /** The default app; throws when initializeApp has not run, as the SDK does. */
    public static synchronized FirebaseApp getInstance() {
        if (sDefault == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return sDefault;
    }
}
