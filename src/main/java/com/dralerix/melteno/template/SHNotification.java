/*
 * Creates the app's default notification channel, with its name taken from a string resource and
 * the app label, on Android 8.0 and above.
 */
package com.dralerix.melteno.template;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.ixnotia.android.Res;

/**
 * Local notifications: the default channel ("default_channel", the id Permissions checks).
 */
public class SHNotification {
    public static final String kDefaultChannelId = "default_channel";

    public static void createNotificationDefaultChannel(Activity activity) {
        // Channels exist only from API 26 (O), so older releases have nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Skipped when the channel already exists, so repeated calls leave the existing channel as
        // it is.
        if (manager.getNotificationChannel(kDefaultChannelId) == null) {
            String name = Utils.getStringRes(activity, Res.string.default_notification_channel_name, UnityShare.getAppLable(activity));
            manager.createNotificationChannel(new NotificationChannel(kDefaultChannelId, name, NotificationManager.IMPORTANCE_DEFAULT));
        }
    }
}
