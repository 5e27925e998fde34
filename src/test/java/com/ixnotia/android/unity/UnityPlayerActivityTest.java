/*
 * Starts the launcher activity under Robolectric and checks what its start leaves behind. The
 * activity becomes UnityPlayer's current activity, the app name resource and the launch class are
 * set, a mediation token shows up as a Crashlytics custom key, and the daily app-open count reads
 * one.
 */
package com.ixnotia.android.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ixnotia.admediation.DGAdMediationManager;
import com.ixnotia.android.Res;
import com.unity3d.player.UnityPlayer;
import com.zenbevio.melteno.UnitySta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
    @Test
    public void launcherStartsWithItsResources() {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        assertSame(activity, UnityPlayer.currentActivity);
        // Reads the name through the activity, which shows the app's own resources are loaded.
        assertEquals("Solitaire", activity.getString(Res.string.app_name));
        assertSame(UnityPlayerActivity.class, Res.launchActivityCls);
        // The mediation's crash keys reach Crashlytics, and the start has counted the app open.
        DGAdMediationManager.getInstance().setToken("fullscreen_0", "level-12");
        assertEquals("level-12", FirebaseCrashlytics.customKeys.get("fullscreen_0"));
        assertEquals(1, UnitySta.getAppOpenTimesDaily());
    }
}
