/*
 * Drives Permissions the way the game does, through comma-separated requests and the notification
 * helpers. It checks which permissions the activity asks for and what result JSON reaches Unity.
 * start clears the recorded Unity messages and launches UnityPlayerActivity, which both makes the
 * requests and receives onRequestPermissionsResult. The first test follows one request through two
 * answers. The second checks the notification check against channel and manager settings, and that
 * the notification request is made only once.
 */
package com.zenbevio.melteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.ixnotia.android.unity.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

/** Permission requests as the game makes them, and the system's answer reaching Unity through the start. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    private Activity activity;

    @Before
    public void start() {
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    @Test
    public void requestsAndTheirResultGoToUnity() throws Exception {
        // The two names are joined with a comma, which is the form requestPermissions splits.
        Permissions.requestPermissions(Permissions.WRITE_EXTERNAL_STORAGE + "," + Permissions.POST_NOTIFICATIONS);
        // Idles the main looper so the request has been made before it is read back.
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Permissions.REQUEST_CODE, request.requestCode);
        // Storage itself is not requested: the two media permissions are requested instead, after
        // POST_NOTIFICATIONS.
        assertEquals("storage becomes the media permissions on Android 13+",
                List.of(Permissions.POST_NOTIFICATIONS, Permissions.READ_MEDIA_IMAGES, Permissions.READ_MEDIA_VIDEO),
                Arrays.asList(request.requestedPermissions));
        assertFalse(Permissions.hasPermission(Permissions.WRITE_EXTERNAL_STORAGE));

        // Grants are set on the application first so hasPermission agrees with the answer. The
        // answer array follows the request order: notifications and images granted (0), video
        // denied (-1).
        shadowOf(activity.getApplication()).grantPermissions(Permissions.POST_NOTIFICATIONS, Permissions.READ_MEDIA_IMAGES);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0, -1});
        // The last Unity message carries the result JSON between the prefix and the closing
        // parenthesis.
        String message = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
        String prefix = "UnityMessenger.onRequestPermissionsResult(";
        assertTrue(message, message.startsWith(prefix));
        JSONObject result = new JSONObject(message.substring(prefix.length(), message.length() - 1));
        assertEquals(0, result.getInt(Permissions.POST_NOTIFICATIONS));
        assertEquals(0, result.getInt(Permissions.READ_MEDIA_IMAGES));
        assertEquals(-1, result.getInt(Permissions.READ_MEDIA_VIDEO));
        assertEquals("the storage answer follows the media ones", -1, result.getInt(Permissions.WRITE_EXTERNAL_STORAGE));
        assertTrue(Permissions.hasPermission(Permissions.POST_NOTIFICATIONS));
        // With only images granted, storage still reads as not granted.
        assertFalse(Permissions.hasPermission(Permissions.WRITE_EXTERNAL_STORAGE));

        // A second answer to the same request, this time with images denied and video granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, -1, 0});
        message = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
        result = new JSONObject(message.substring(prefix.length(), message.length() - 1));
        assertEquals("a denied image permission denies storage too", -1, result.getInt(Permissions.WRITE_EXTERNAL_STORAGE));
    }

    @Test
    public void notificationSettingAndTheOneTimeRequest() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // With no channel and notifications enabled, the check passes.
        assertTrue(Permissions.isNotificationSysOn(activity));
        // A default_channel with IMPORTANCE_NONE makes the check fail even though notifications
        // are on for the app.
        manager.createNotificationChannel(new NotificationChannel("default_channel", "default", NotificationManager.IMPORTANCE_NONE));
        assertFalse("the default channel is turned off", Permissions.isNotificationSysOn(activity));
        manager.deleteNotificationChannel("default_channel");
        // Once the channel is gone, turning notifications off for the app is enough on its own to
        // fail the check.
        shadowOf(manager).setNotificationsEnabled(false);
        assertFalse(Permissions.isNotificationSysOn(activity));

        // The first call requests POST_NOTIFICATIONS alone.
        Permissions.requestNotificationPermission(activity);
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        assertEquals(List.of(Permissions.POST_NOTIFICATIONS), Arrays.asList(first.requestedPermissions));
        // The second call makes no new request, so the last request is still the same object.
        Permissions.requestNotificationPermission(activity);
        assertSame("asked once per install", first, shadowOf(activity).getLastRequestedPermission());
    }
}
