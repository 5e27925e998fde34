package com.melteno.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The application context, the game's activity and its lifecycle, for the common parts (purchases,
 * analytics). The start hands the game activity to onCreate first. "Game" events are that activity's
 * lifecycle; "App" events are the app coming to the foreground (its first activity started) and going
 * to the background (its last activity stopped).
 */
public class AppContext {
    public interface AppLifecycleCallbacks {
        void onGameDidCreate(Activity activity);

        void onGameDidResume(Activity activity);

        void onGameDidPause(Activity activity);

        void onGameDidDestroy(Activity activity);

        void onAppDidResume(Context context);

        void onAppDidPause(Context context);
    }

    /**
     * The single instance, created when the class loads.
     */
    private static final AppContext sInstance = new AppContext();
    /**
     * Static so that getContext works without the instance; null until the first onCreate.
     */
    private static Context sContext;
    private static Handler sHandler;

    private final List<AppLifecycleCallbacks> mCallbacks = new CopyOnWriteArrayList<>();
    private WeakReference<Activity> mActivity;
    private Application mApplication;
    /**
     * The number of started activities; zero means the app is in the background.
     */
    private int mStarted;

    public static AppContext getInstance() {
        return sInstance;
    }

    /** The application context. */
    public static Context getContext() {
        return sContext;
    }

    /** Runs r at once on the main thread, otherwise posts it there. */
    public static void run(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            synchronized (AppContext.class) {
                if (sHandler == null) {
                    sHandler = new Handler(Looper.getMainLooper());
                }
            }
            sHandler.post(r);
        }
    }

    public Activity getActivity() {
        return mActivity != null ? mActivity.get() : null;
    }

    public void registerAppLifecycleCallbacks(AppLifecycleCallbacks cb) {
        mCallbacks.add(cb);
    }

    /** Called by the game activity in its onCreate: keeps the context and the activity and follows the lifecycle. */
    public void onCreate(Activity activity) {
        // Keeps the application context rather than the activity, so holding it never keeps an
        // activity alive.
        sContext = activity.getApplicationContext();
        mActivity = new WeakReference<>(activity);
        Application app = activity.getApplication();
        // Registers once per Application. Later onCreate calls, e.g. after the activity is
        // recreated, only update the activity; registering again would deliver every event twice.
        if (mApplication != app) {
            mApplication = app;
            mStarted = 0;
            // Registered during the game activity's onCreate, before its onStart, so that start is
            // counted.
            app.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
                @Override
                public void onActivityStarted(Activity a) {
                    // Only the first start, 0 to 1, reports the app coming to the foreground.
                    if (mStarted++ == 0) {
                        for (AppLifecycleCallbacks cb : mCallbacks) {
                            cb.onAppDidResume(sContext);
                        }
                    }
                }

                @Override
                public void onActivityStopped(Activity a) {
                    // The guard keeps the count from going below zero for stops of activities
                    // started before registration; 1 to 0 reports the background.
                    if (mStarted > 0 && --mStarted == 0) {
                        for (AppLifecycleCallbacks cb : mCallbacks) {
                            cb.onAppDidPause(sContext);
                        }
                    }
                }

                @Override
                public void onActivityResumed(Activity a) {
                    // Only the current game activity counts; other activities, or a collected one
                    // (null), never match.
                    if (a == getActivity()) {
                        for (AppLifecycleCallbacks cb : mCallbacks) {
                            cb.onGameDidResume(a);
                        }
                    }
                }

                @Override
                public void onActivityPaused(Activity a) {
                    if (a == getActivity()) {
                        for (AppLifecycleCallbacks cb : mCallbacks) {
                            cb.onGameDidPause(a);
                        }
                    }
                }

                @Override
                public void onActivityDestroyed(Activity a) {
                    if (a == getActivity()) {
                        for (AppLifecycleCallbacks cb : mCallbacks) {
                            cb.onGameDidDestroy(a);
                        }
                    }
                }
            });
        }
        // Sent on every onCreate, after registration; callbacks registered later miss it.
        for (AppLifecycleCallbacks cb : mCallbacks) {
            cb.onGameDidCreate(activity);
        }
    }
}
