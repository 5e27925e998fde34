/*
 * Starts the launcher and checks that AppContext holds the activity and the application. It then
 * registers lifecycle callbacks and drives the activity through pause, stop, restart, resume,
 * pause, stop and destroy, comparing the callbacks recorded in order.
 */
package com.melteno.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;

import com.ixnotia.android.unity.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppContextTest {
    @Test
    public void startHandsOnContextAndAppAndGameEvents() {
        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        assertSame(game.get(), AppContext.getInstance().getActivity());
        assertSame(game.get().getApplication(), AppContext.getContext());

        StringBuilder seen = new StringBuilder();
        // Registered after setup, so the create and the first resume are already past and no
        // create is expected.
        AppContext.getInstance().registerAppLifecycleCallbacks(new AppContext.AppLifecycleCallbacks() {
            public void onGameDidCreate(Activity activity) { seen.append("create "); }
            public void onGameDidResume(Activity activity) { seen.append("resume "); }
            public void onGameDidPause(Activity activity) { seen.append("pause "); }
            public void onGameDidDestroy(Activity activity) { seen.append("destroy "); }
            public void onAppDidResume(Context context) { seen.append("appResume "); }
            public void onAppDidPause(Context context) { seen.append("appPause "); }
        });
        game.pause().stop().restart().resume().pause().stop().destroy();
        // Each game pause is followed by appPause and the resume is preceded by appResume; stop
        // and restart add nothing of their own.
        assertEquals("pause appPause appResume resume pause appPause destroy ", seen.toString());
    }
}
