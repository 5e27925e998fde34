package com.lanvavo.diguogameshow;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Core of the house-ad ("game show") SDK: loads and starts its native library, which also backs
 * MeltenoSta, AppConfig and RemoteConfig, holds the main activity, and passes values and house-ad
 * events to the native side. Until init succeeds, isInited() is false and the natives must not be
 * called.
 */
public class MeltenoGameShow {
    /**
     * A weak reference, so the SDK never keeps a destroyed activity alive.
     */
    private static WeakReference<Activity> sMainActivity;
    private static boolean sInited;

    public static void setContext(Context context) {
        // A context that is not an activity leaves the stored activity unchanged.
        if (context instanceof Activity) {
            sMainActivity = new WeakReference<Activity>((Activity) context);
        }
    }

    public static void init(Activity activity) {
        setContext(activity);
        try {
            // The library must be loaded before nativeInit, the first native call.
            loadLibrary();
            sInited = nativeInit(activity.getApplicationContext());
        } catch (UnsatisfiedLinkError e) {
            sInited = false;
            Log.e("fungame", "MeltenoGameShow: native library not loaded: " + e.getMessage());
        }
    }

    private static void loadLibrary() {
        System.loadLibrary("diguogameshow");
    }

    private static native boolean nativeInit(Context context);

    public static boolean isInited() {
        return sInited;
    }

    public static Activity getMainActivity() {
        // Null before setContext or after the activity is collected.
        return sMainActivity != null ? sMainActivity.get() : null;
    }

    public static native void pending(String key, String value);

    public static native boolean hasNative();

    public static native void setBannerIsClicked();

    public static native void setNativeIsPresented(int tag, String appPackage, String storeURL, String token);

    public static native void setNativeIsClicked(int tag, String appPackage, String storeURL, String token);
}
