/*
 * Checks and requests Android runtime permissions that a caller names as strings, and sends grant
 * results back through UnityMessenger as JSON. Requests are rewritten to fit the device and target
 * SDK. Below Android 13, or for apps targeting below 13, POST_NOTIFICATIONS is replaced by
 * creating the default notification channel. On 13+ with a 13+ target, WRITE_EXTERNAL_STORAGE
 * becomes the two media-read permissions. hasPermission applies a matching mapping when checking,
 * and onRequestPermissionsResult folds media results back under WRITE_EXTERNAL_STORAGE, so callers
 * keep using the names they asked for. Every request here uses REQUEST_CODE, which the result
 * handler filters on.
 */
package com.zenbevio.melteno;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import com.dralerix.melteno.template.SHNotification;
import com.dralerix.melteno.template.Utils;
import com.fenrezo.UnityMessenger;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class Permissions {
    /**
     * Every ActivityCompat.requestPermissions call in this class passes this code, and
     * onRequestPermissionsResult ignores results carrying any other code.
     */
    public static final int REQUEST_CODE = 201119;
    public static final String READ_MEDIA_IMAGES = "android.permission.READ_MEDIA_IMAGES";
    public static final String READ_MEDIA_VIDEO = "android.permission.READ_MEDIA_VIDEO";
    public static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    public static final String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";

    // 检查通知权限系统是否开启
    public static boolean isNotificationSysOn(Context context) {
        boolean isNotificationEnable = NotificationManagerCompat.from(context).areNotificationsEnabled();
        if (!isNotificationEnable) {
            return false;
        }

        // Android 8.0: 检查通知渠道的状态
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A channel under this id is what SHNotification.createNotificationDefaultChannel is
            // called to set up. A missing channel counts as enabled, so only a channel the user
            // has switched to IMPORTANCE_NONE makes this return false.
            NotificationChannel channel = notificationManager.getNotificationChannel("default_channel");
            return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        }

        return true;
    }

    /**
     * 检查是否含有指定权限
     */
    public static boolean hasPermission(String permission) {
        Context context = Utils.getContext().getApplicationContext();
        // On 13+ with a 13+ target, WRITE_EXTERNAL_STORAGE is reported as granted only when both
        // READ_MEDIA_IMAGES and READ_MEDIA_VIDEO are granted. These are the same two permissions
        // requestPermissions asks for in its place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && permission.equals(WRITE_EXTERNAL_STORAGE) && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            return context.checkCallingOrSelfPermission(READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED && context.checkCallingOrSelfPermission(READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED;

        }
        // Below 13, POST_NOTIFICATIONS is not checked as a runtime permission, so the app-level
        // and channel notification switches are used instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && permission.equals(POST_NOTIFICATIONS)) {
            return isNotificationSysOn(context);
        }
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 对使用新权限的老权限进行替换与通知渠道创建
     */
    public static void requestPermissions(String[] permissions) {

        if (permissions == null || permissions.length == 0) {
            return;
        }
        Activity activity = Utils.getActivity();
        // The list is copied into an ArrayList because the list from Arrays.asList is fixed-size,
        // and the remove and add calls below would throw on it.
        ArrayList<String> systemPermissions = new ArrayList<String>(Arrays.asList(permissions));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (systemPermissions.contains(POST_NOTIFICATIONS) || systemPermissions.contains(WRITE_EXTERNAL_STORAGE)) {
                // With a pre-13 target, the channel is created and POST_NOTIFICATIONS is dropped,
                // while WRITE_EXTERNAL_STORAGE stays as it is. For example, with a 13+ target,
                // [POST_NOTIFICATIONS, WRITE_EXTERNAL_STORAGE] becomes [POST_NOTIFICATIONS,
                // READ_MEDIA_IMAGES, READ_MEDIA_VIDEO].
                if (activity.getApplicationContext().getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.TIRAMISU) {
                    // 创建系统通知渠道并移除通知权限
                    SHNotification.createNotificationDefaultChannel(activity);
                    systemPermissions.remove(POST_NOTIFICATIONS);
                } else {
                    if (systemPermissions.contains(WRITE_EXTERNAL_STORAGE)) {
                        systemPermissions.remove(WRITE_EXTERNAL_STORAGE);
                        systemPermissions.add(READ_MEDIA_IMAGES);
                        systemPermissions.add(READ_MEDIA_VIDEO);
                    }
                }
            }
        } else {
            if (systemPermissions.contains(POST_NOTIFICATIONS)) {
                // 创建系统通知渠道并移除通知权限
                SHNotification.createNotificationDefaultChannel(activity);
                systemPermissions.remove(POST_NOTIFICATIONS);
            }
        }

        // If every entry was removed, no system request is made, so no REQUEST_CODE result follows
        // this call.
        if (systemPermissions.size() > 0) {
            String[] newPermissions = systemPermissions.toArray(new String[systemPermissions.size()]);
            ActivityCompat.requestPermissions(activity, newPermissions, REQUEST_CODE);
        }
    }

    // 请求通知权限 (Android 13+)
    public static void requestNotificationPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        String typeKey = POST_NOTIFICATIONS;

        // The key is stored just before the request is sent, so a later call finds it and returns
        // without asking again, even if the user dismissed the prompt.
        if (UserPrefs.contains(typeKey)) {
            return;
        }
        int permissionState = ActivityCompat.checkSelfPermission(context, typeKey);
        if (permissionState == PackageManager.PERMISSION_DENIED) {
            // 权限被拒绝，向用户请求权限
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                UserPrefs.setBoolForKey(typeKey, true);
                ActivityCompat.requestPermissions(activity, new String[]{typeKey}, REQUEST_CODE);
            }
        }
    }

    /**
     * 系统权限请求结果回调
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE) {
            JSONObject results = new JSONObject();
            for (int i = 0; i < permissions.length; i++) {
                try {
                    results.put(permissions[i], grantResults[i]);
                    // Each media result is also copied under WRITE_EXTERNAL_STORAGE so the caller
                    // keeps reading the name it asked for; when both come back, a denial of either
                    // one wins, as hasPermission needs both.
                    if (permissions[i].equals(READ_MEDIA_IMAGES) || permissions[i].equals(READ_MEDIA_VIDEO)) {
                        // As a worked case, GRANTED is 0 and DENIED is -1. If images come back as
                        // 0, the entry becomes min(0,0)=0. If video then comes back as -1, it
                        // becomes min(0,-1)=-1.
                        results.put(WRITE_EXTERNAL_STORAGE, Math.min(results.optInt(WRITE_EXTERNAL_STORAGE, grantResults[i]), grantResults[i]));
                    }
                } catch (JSONException ignored) {
                }
            }
            // All results for one request are sent in a single call, as one JSON object keyed by
            // permission name.
            UnityMessenger.onRequestPermissionsResult(results.toString());
        }
    }

    /**
     * 请求系统权限（逗号分隔）
     */
    public static void requestPermissions(String permissions) {
        // The request is posted to the handler from Utils and runs there, not on the caller's
        // thread. Names are split on commas with no trimming, so " CAMERA" keeps its leading
        // space.
        Utils.getHandler().post(
                new Runnable() {
                    @Override
                    public void run() {
                        requestPermissions(permissions.split(","));
                    }
                }
        );
    }

    /**
     * 去系统设置页面
     */
    public static void goSettings() {
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                Activity activity = Utils.getActivity();
                Intent intent = new Intent();
                // This opens the system's application details screen for this package, where the
                // user can change permissions that can no longer be requested in-app.
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(activity, intent);
            }
        });
    }

    private static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        // The activity is started only for a non-null intent. The call is logged through Logger
        // before that check runs.
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
