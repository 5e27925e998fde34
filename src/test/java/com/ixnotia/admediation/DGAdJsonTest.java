/*
 * Follows DGAdJson through three loads against a local ConfigServer. Each load records what the
 * object holds just after async and once the download ends, along with the listener events. The
 * JSON's from field tells whether it came from the server, the local copy or the asset. The first
 * load saves a local copy, which the second load starts from with the server stopped; a URL never
 * downloaded falls back to the asset.
 */
package com.ixnotia.admediation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ixnotia.admediation.common.DGAdConfigServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import configserver.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class DGAdJsonTest {
    /**
     * The server logs only this URL's path, /config/top.json.
     */
    private static final String URL = "https://config.example/config/top.json";
    private ConfigServer server;
    private String setting;
    private final List<String> events = new ArrayList<>();
    private final Context ctx = RuntimeEnvironment.getApplication();

    private final DGAdJson.Listener listener = new DGAdJson.Listener() {
        @Override
        public String getAssetsData(DGAdJson sender, Context c) {
            return "{\"from\":\"asset\"}";
        }

        @Override
        public void onCacheData(DGAdJson sender) {
            // Records which source filled the object when the listener is told about cached data.
            events.add("cache " + sender.getJsonObject().optString("from"));
        }

        @Override
        public void onJsonResponse(DGAdJson sender, String error) {
            events.add(error == null ? "downloaded" : "failed");
        }
    };

    @Before
    public void startServer() throws Exception {
        server = ConfigServer.start(new File(getClass().getResource("/configserver").toURI()));
        setting = System.getProperty(DGAdConfigServer.PROPERTY);
        System.setProperty(DGAdConfigServer.PROPERTY, server.url());
    }

    @After
    public void stopServer() {
        server.stop();
        if (setting == null) {
            System.clearProperty(DGAdConfigServer.PROPERTY);
        } else {
            System.setProperty(DGAdConfigServer.PROPERTY, setting);
        }
    }

    /** What the object is right after async, and once the download has ended. */
    private String load(DGAdJson json) throws InterruptedException {
        events.clear();
        json.async(ctx);
        // Taken before the looper runs, so it shows what async gives at once, such as a local
        // copy.
        String first = from(json);
        // Waits up to about 5 s for either end event.
        for (int i = 0; i < 500 && !events.contains("downloaded") && !events.contains("failed"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return first + " -> " + from(json);
    }

    private static String from(DGAdJson json) {
        return json.getJsonObject() == null ? null : json.getJsonObject().optString("from");
    }

    @Test
    public void givesTheLocalCopyThenTheDownloadAndFallsBackToTheAsset() throws Exception {
        // No local copy yet: null at first, then the downloaded JSON, with no cache event.
        assertEquals("null -> server", load(new DGAdJson(ctx, URL, 0, listener)));
        assertEquals(List.of("downloaded"), events);
        assertEquals(List.of("/config/top.json"), server.requests());

        // From here the server is down, so every download fails.
        server.stop();
        assertEquals("the local copy first, kept when the download fails",
                "server -> server", load(new DGAdJson(ctx, URL, 0, listener)));
        assertEquals(List.of("cache server", "failed"), events);

        // This URL has no local copy, so only the asset can fill it: null at first, then asset.
        assertEquals("null -> asset", load(new DGAdJson(ctx, "https://config.example/config/none.json", 1, listener)));
        assertEquals(List.of("cache asset", "failed"), events);
    }
}
