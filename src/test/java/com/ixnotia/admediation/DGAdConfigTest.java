/*
 * Loads DGAdConfig against a local ConfigServer and checks which values it ends up with. Each test
 * clears the singleton and points DGAdConfigServer.PROPERTY at the server's URL. It then starts
 * the async load and waits on the main looper for both the ecpm and the max callbacks. One test
 * serves the files under the /configserver resource and checks the request, version filtering,
 * floor prices and SDK ids; the other serves an empty folder, so the values come from the asset.
 */
package com.ixnotia.admediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ixnotia.admediation.common.DGAdConfigServer;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.type.DGAdCacheGroupGrade;
import com.ixnotia.admediation.type.DGAdType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import configserver.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class DGAdConfigTest {
    private ConfigServer server;
    private boolean ecpmLoaded;
    private boolean maxLoaded;

    @Before
    public void setUp() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        DGAdUtils.setContext(ctx);
        // Clears the private singleton by reflection so getInstance builds a new config for each
        // test rather than reusing one already loaded.
        Field instance = DGAdConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Read when JUnit creates the instance for a test, before load changes the property, and put
     * back in tearDown so later tests see the earlier setting.
     */
    private final String setting = System.getProperty(DGAdConfigServer.PROPERTY);

    @After
    public void tearDown() {
        // Every test calls load, so server is set here.
        server.stop();
        if (setting == null) {
            System.clearProperty(DGAdConfigServer.PROPERTY);
        } else {
            System.setProperty(DGAdConfigServer.PROPERTY, setting);
        }
    }

    private DGAdConfig load(File root) throws Exception {
        server = ConfigServer.start(root);
        System.setProperty(DGAdConfigServer.PROPERTY, server.url());
        DGAdConfig config = DGAdConfig.getInstance();
        config.async(RuntimeEnvironment.getApplication(), new DGAdConfig.Listener() {
            @Override
            public void onMaxConfigLoaded(DGAdConfig c) {
                maxLoaded = true;
            }

            @Override
            public void onEcpmConfigLoaded(DGAdConfig c) {
                ecpmLoaded = true;
            }
        });
        // Waits at most 500 × 10 ms, about 5 s, idling the main looper each pass so callbacks
        // posted to it can run.
        for (int i = 0; i < 500 && !(ecpmLoaded && maxLoaded); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ecpmLoaded && maxLoaded);
        return config;
    }

    @Test
    public void downloadKeepsThePlatformsOfTheAppVersionWithFloorsPerGrade() throws Exception {
        DGAdConfig config = load(new File(getClass().getResource("/configserver").toURI()));

        assertTrue(server.requests().contains("/config/ecpm_bid2?package=" + DGAdUtils.getPackageName() + "&country="
                + DGAdUtils.getCountryCode().toLowerCase()));
        JSONObject platforms = config.getPlatforms("fullscreen_0");
        // The assertion messages give the version rule checked: admob_3's range 1.0 to 9.9 holds
        // 1.0.0, while admob_4's lower bound 2.0 does not.
        assertTrue("1.0 <= 1.0.0 <= 9.9", platforms.has("admob_3"));
        assertFalse("2.0 > 1.0.0", platforms.has("admob_4"));
        assertEquals(25.0, config.getFloorPrice(DGAdType.Interstitial, DGAdCacheGroupGrade.High), 0);
        assertEquals(6.0, config.getFloorPrice(DGAdType.Interstitial, DGAdCacheGroupGrade.Middle), 0);
        // Floors differ by ad type and grade: 25 High and 6 Middle for interstitials, 3 Low for
        // rewarded video.
        assertEquals(3.0, config.getFloorPrice(DGAdType.RewardedVideo, DGAdCacheGroupGrade.Low), 0);
        assertEquals("ca-app-pub-0000000000000000/1000000004",
                DGAdPlacementData.build(config.getPlacementData("fullscreen_0"), DGAdType.Interstitial, false).getSdkId("admob_3"));
    }

    @Test
    public void failedDownloadFallsBackToTheAsset() throws Exception {
        // An empty temp folder gives the server no files, so the download fails; the floors 20 and
        // 8 differ from the served 25 and 6 and come from the asset.
        DGAdConfig config = load(Files.createTempDirectory("empty").toFile());

        assertEquals(20.0, config.getFloorPrice(DGAdType.Interstitial, DGAdCacheGroupGrade.High), 0);
        assertEquals(8.0, config.getFloorPrice(DGAdType.Interstitial, DGAdCacheGroupGrade.Middle), 0);
        assertEquals("max-fullscreen-0", config.getMaxConfig().optJSONObject("all").optJSONObject("fullscreen_0").optString("unit_id"));
    }
}
