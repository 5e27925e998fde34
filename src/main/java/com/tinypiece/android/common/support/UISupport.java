/*
 * One eagerly created instance reads the current activity from AppContext and applies immersive
 * full-screen flags to its window.
 */
package com.tinypiece.android.common.support;

import android.app.Activity;
import android.view.View;

import com.melteno.common.AppContext;

/** Screen helpers for the game's activity. */
public class UISupport {
    private static final UISupport sInstance = new UISupport();

    public static UISupport getInstance() {
        return sInstance;
    }

    /** Puts the game's activity back into full-screen immersive mode (status and navigation bars hidden). */
    public void hideSystemUI() {
        final Activity activity = AppContext.getInstance().getActivity();
        // With no current activity, the call does nothing.
        if (activity == null) {
            return;
        }
        AppContext.run(new Runnable() {
            @Override
            public void run() {
                // The LAYOUT flags lay out content as if the bars were hidden, so it does not
                // resize when they hide. IMMERSIVE_STICKY lets a swipe show the bars briefly
                // before they hide again.
                activity.getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        });
    }
}
