/*
 * Checks where AppConfig takes its settings from. The first test resets MeltenoGameShow.sInited
 * and AppConfig.sCache by reflection so AppConfig parses the JSON itself: first from the asset,
 * then from appconfig.json in the files directory. The second test serves both config files from a
 * ConfigServer on a temporary folder, starts the launcher, and waits for the download and the
 * Unity message. It then checks RemoteConfig's update fields and restores the config property.
 */
package com.lanvavo.diguogameshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixnotia.admediation.common.DGAdConfigServer;
import com.ixnotia.android.unity.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import configserver.ConfigServer;
import nativelib.NativeLib;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes a private static field by reflection; used here to reset the started flag and the
     * config cache between reads.
     */
    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void settingsComeFromTheCachedFileElseFromTheAsset() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Before the native library is started, AppConfig reads the JSON itself.
        setStatic(MeltenoGameShow.class, "sInited", false);
        // Clearing sCache forces the next read to load again. It is cleared before each read and
        // at the end, so no later test sees this config.
        setStatic(AppConfig.class, "sCache", null);
        // Read before appconfig.json is written, so the value comes from the asset and is an empty
        // string, not the default.
        assertEquals("", AppConfig.getGameFunctionSetting(context, "test_log_event", "none"));

        setStatic(AppConfig.class, "sCache", null);
        write(new File(context.getFilesDir(), "appconfig.json"),
                "{\"sta_ta_rate\":50,\"game_function_setting\":{\"test_log_event\":\"level_end\",\"ads_on\":true}}");
        assertEquals("level_end", AppConfig.getGameFunctionSetting(context, "test_log_event", "none"));
        assertTrue(AppConfig.getGameFunctionSetting(context, "ads_on", false));
        assertEquals(50f, AppConfig.getTARate(context), 0f);
        setStatic(AppConfig.class, "sCache", null);
    }

    @Test
    public void startDownloadsTheConfigAndChecksForAnUpdate() throws Exception {
        File root = folder.newFolder();
        write(new File(root, "appconfig.json"), "{\"game_function_setting\":{\"test_log_event\":\"downloaded\"}}");
        write(new File(root, "remoteconfig.json"),
                "{\"version\":\"1.1.0\",\"url\":\"market://details?id=solitaire\",\"show\":true,\"mandatory\":true}");
        ConfigServer server = ConfigServer.start(root);
        String setting = System.getProperty(DGAdConfigServer.PROPERTY);
        System.setProperty(DGAdConfigServer.PROPERTY, server.url());
        try {
            NativeLib.reset();
            UnityPlayer.messages.clear();
            File cached = new File(RuntimeEnvironment.getApplication().getFilesDir(), "appconfig.json");
            // Deleting the cached copy means its reappearance shows that the download finished.
            cached.delete();
            Context context = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
            // Waits at most 500 × 10 ms, about 5 s, for both the downloaded file and the first
            // Unity message; on timeout, the assertions below report what is missing.
            for (int i = 0; i < 500 && !(cached.exists() && UnityPlayer.messages.size() > 0); i++) {
                Thread.sleep(10);
            }

            assertEquals("downloaded", AppConfig.getGameFunctionSetting(context, "test_log_event", "none"));
            // Exactly one message arrives, because the list was cleared before the start.
            assertEquals("[UnityMessenger.onFirebaseRemoteConfig(1)]", UnityPlayer.messages.toString());
            assertTrue(RemoteConfig.needUpdate());
            assertEquals("1.1.0", RemoteConfig.getLastestVersion());
            assertTrue(RemoteConfig.isMandatory());
            assertEquals("market://details?id=solitaire", RemoteConfig.getLastestUrl());
        } finally {
            // Restores the property as it was found, clearing it when it was unset, since
            // System.setProperty rejects a null value.
            if (setting == null) {
                System.clearProperty(DGAdConfigServer.PROPERTY);
            } else {
                System.setProperty(DGAdConfigServer.PROPERTY, setting);
            }
            server.stop();
        }
    }
}
