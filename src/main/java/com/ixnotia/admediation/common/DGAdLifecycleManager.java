/*
 * A single process-wide instance passes each host lifecycle call on to every registered listener,
 * in the order they registered. Listeners override only the callbacks they need, because all of
 * them have empty defaults. Back presses are the one exception to full fan-out: dispatch stops at
 * the first listener that consumes the press. The host must call these methods itself from its
 * activity.
 */
package com.ixnotia.admediation.common;

import android.app.Activity;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fans the host activity's lifecycle out to the ad SDKs that registered for it.
 */
public class DGAdLifecycleManager {
    /**
     * What an ad SDK hears of the host activity; onBackPressed returns true when it took the press.
     */
    public interface Listener {
        default void onCreate(Activity activity) {}
        default void onStart(Activity activity) {}
        default void onResume(Activity activity) {}
        default void onPause(Activity activity) {}
        default void onStop(Activity activity) {}
        default void onRestart(Activity activity) {}
        default void onDestroy(Activity activity) {}
        default boolean onBackPressed(Activity activity) { return false; }
    }

    private static DGAdLifecycleManager sInstance;

    /**
     * Copy-on-write lets a listener register during a dispatch without a
     * ConcurrentModificationException; the running loop keeps iterating its snapshot.
     */
    private final CopyOnWriteArrayList<Listener> mListeners = new CopyOnWriteArrayList<>();

    public static synchronized DGAdLifecycleManager getInstance() {
        if (sInstance == null) {
            sInstance = new DGAdLifecycleManager();
        }
        return sInstance;
    }

    public void addListener(Listener listener) {
        // A listener added twice is kept once, so it hears each event once.
        mListeners.addIfAbsent(listener);
    }

    public void onCreate(Activity activity) {
        for (Listener l : mListeners) l.onCreate(activity);
    }

    public void onStart(Activity activity) {
        for (Listener l : mListeners) l.onStart(activity);
    }

    public void onResume(Activity activity) {
        for (Listener l : mListeners) l.onResume(activity);
    }

    public void onPause(Activity activity) {
        for (Listener l : mListeners) l.onPause(activity);
    }

    public void onStop(Activity activity) {
        for (Listener l : mListeners) l.onStop(activity);
    }

    public void onRestart(Activity activity) {
        for (Listener l : mListeners) l.onRestart(activity);
    }

    public void onDestroy(Activity activity) {
        for (Listener l : mListeners) l.onDestroy(activity);
    }

    public boolean onBackPressed(Activity activity) {
        // Listeners after the first one that returns true never hear this press; with no listener
        // consuming it the result is false, leaving the back press to the host.
        for (Listener l : mListeners) {
            if (l.onBackPressed(activity)) {
                return true;
            }
        }
        return false;
    }
}
