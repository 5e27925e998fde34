/*
 * Stand-in for the Adjust SDK: records and prints the push token it is given.
 */
package com.adjust.sdk;

import android.content.Context;

public class Adjust {
    /** The last push token given. */
    public static volatile String pushToken;

    public static void setPushToken(String token, Context context) {
        pushToken = token;
        System.out.println("Adjust push token " + token);
    }
}
