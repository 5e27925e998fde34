/*
 * Starts the launcher with NativeLib and the Unity messages reset, then feeds MeltenoSta two
 * levels and a rewarded-video click and completion. It checks the calls the native library
 * recorded and the counters MeltenoSta reads back. A network report from the library must also be
 * forwarded to Unity as a message.
 */
package com.lanvavo.diguogameshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnotia.android.unity.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import nativelib.NativeLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeltenoStaTest {
    @Test
    public void gameStatisticsReachTheNativeLibraryAndItsCountersComeBack() {
        NativeLib.reset();
        UnityPlayer.messages.clear();
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();

        MeltenoSta.onPlayLevel(3, "L3");
        MeltenoSta.onLevelEnd(3, false);
        MeltenoSta.onPlayLevel(4, "L4");
        MeltenoSta.onLevelEnd(4, true);
        MeltenoSta.onAdClick(MeltenoSta.AdType.Rewardedvideo);
        MeltenoSta.onAdCompleted(MeltenoSta.AdType.Rewardedvideo);

        // The platform passed to start is the same one getPlatform returns.
        assertTrue(NativeLib.calls.contains("start(googleplay)"));
        assertTrue(NativeLib.calls.contains("resume()"));
        assertEquals("googleplay", MeltenoSta.getPlatform());
        assertEquals(1, MeltenoSta.getAppOpenTimes());
        assertEquals(3, MeltenoSta.getPassedLevel());
        // Two onPlayLevel calls make two daily plays. Only the Rewardedvideo type got a click, so
        // Interstitial stays at 0.
        assertEquals(2, MeltenoSta.getLevelPlayTimesDaily());
        assertEquals(1, MeltenoSta.getAdClicks(MeltenoSta.AdType.Rewardedvideo.getValue()));
        assertEquals(0, MeltenoSta.getAdClicks(MeltenoSta.AdType.Interstitial.getValue()));
        assertEquals(1, MeltenoSta.getAdCompletedsDaily(MeltenoSta.AdType.Rewardedvideo.getValue()));

        // What the library reports goes on to Unity.
        MeltenoSta.onNetworkInfo("{\"type\":\"wifi\"}");
        assertTrue(UnityPlayer.messages.contains("UnityMessenger.onNetworkInfo({\"type\":\"wifi\"})"));
    }
}
