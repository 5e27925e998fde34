package com.lanvavo.diguogameshow;

/**
 * Passes a completion result to one static RemoteConfigListener and declares native methods for
 * starting the check and reading its results.
 */
public class RemoteConfig {
    private static RemoteConfigListener sListener;

    public static void setListener(RemoteConfigListener listener) {
        sListener = listener;
    }

    /**
     * Does nothing when no listener is registered.
     */
    public static void onComplete(boolean success) {
        if (sListener != null) {
            sListener.onComplete(success);
        }
    }

    public static native void start();

    public static native boolean needUpdate();

    public static native String getLastestVersion();

    public static native boolean isShow();

    public static native boolean isMandatory();

    public static native String getLastestUrl();
}
