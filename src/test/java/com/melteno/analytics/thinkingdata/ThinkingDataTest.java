/*
 * Starts the launcher with a given appconfig.json and drives ThinkingData through
 * ThinkingDataImpl. It checks the events, user properties and super properties recorded on the SDK
 * kept under "ta_app_id". The tests cover plain, first, updatable and overwritable events, setting
 * and unsetting properties, tracking turned off by the sampling rate or by consent, and the ad
 * fields on ad_show and ad_close.
 */
package com.melteno.analytics.thinkingdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.thinkingdata.android.ThinkingAnalyticsSDK;

import com.ixnotia.android.unity.UnityPlayerActivity;
import com.lanvavo.diguogameshow.AppConfig;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** ThinkingData analytics as the start sets it up and the game calls it through ThinkingDataImpl. */
@RunWith(RobolectricTestRunner.class)
public class ThinkingDataTest {
    private final ThinkingDataImpl ta = new ThinkingDataImpl();

    @Before
    public void reset() {
        // Both maps are emptied before each test, so the lookup in start returns null unless this
        // test's start created an SDK.
        ThinkingData.sInstances.clear();
        ThinkingAnalyticsSDK.instances.clear();
    }

    /** Starts the game with this downloaded app config and returns the SDK the start set going, if any. */
    private ThinkingAnalyticsSDK start(String appConfig) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Files.write(new File(app.getFilesDir(), "appconfig.json").toPath(), appConfig.getBytes(StandardCharsets.UTF_8));
        Field cache = AppConfig.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        // Without clearing the cache, AppConfig could answer from an earlier test's config instead
        // of the file just written.
        cache.set(null, null);
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // Null when the start set up no SDK, as happens with a sampling rate of 0.
        return ThinkingAnalyticsSDK.instances.get("ta_app_id");
    }

    private ThinkingAnalyticsSDK startOn() throws Exception {
        // Gives a country list and no rate; the tests use this config to turn tracking on.
        return start("{\"sta_ta_countries\":\"US,GB\"}");
    }

    /**
     * Returns the last event with that name after a full scan, or null if there is none.
     */
    private static ThinkingAnalyticsSDK.Event last(ThinkingAnalyticsSDK sdk, String name) {
        ThinkingAnalyticsSDK.Event found = null;
        for (ThinkingAnalyticsSDK.Event e : sdk.events) {
            if (e.name.equals(name)) {
                found = e;
            }
        }
        return found;
    }

    @Test
    public void eventsReachTheSdkWithFirstUpdatableAndOverwritableEvents() throws Exception {
        ThinkingAnalyticsSDK sdk = startOn();
        assertEquals("https://ta-receiver.invalid", sdk.config.serverUrl);
        assertTrue(sdk.autoTrackTypes.contains(ThinkingAnalyticsSDK.AutoTrackEventType.APP_INSTALL));

        ta.track("level_end", "{\"level\":3}");
        ta.trackFirstEvent("first_win", "{\"moves\":40}");
        ta.trackUpdatableEvent("order", "o-1", "{\"state\":\"paid\"}");
        ta.trackOverWritableEvent("profile", "p-1", "{\"deck\":\"red\"}");

        ThinkingAnalyticsSDK.Event e = last(sdk, "level_end");
        assertEquals(3, e.properties.getInt("level"));
        // version_code is present although track was not given it, so it is added on the way to
        // the SDK.
        assertTrue(e.properties.has("version_code"));
        assertEquals("first", last(sdk, "first_win").type);
        assertEquals(40, last(sdk, "first_win").properties.getInt("moves"));
        e = last(sdk, "order");
        assertEquals("updatable", e.type);
        assertEquals("o-1", e.eventId);
        assertEquals("paid", e.properties.getString("state"));
        e = last(sdk, "profile");
        assertEquals("overwritable", e.type);
        assertEquals("p-1", e.eventId);
        assertEquals("red", e.properties.getString("deck"));
    }

    @Test
    public void userAndSuperPropertiesAreSetAndUnset() throws Exception {
        ThinkingAnalyticsSDK sdk = startOn();

        ta.userSet("{\"name\":\"ann\",\"level\":2}");
        // userSetOnce leaves name as "ann" from userSet and adds first_day, which was not set yet.
        ta.userSetOnce("{\"name\":\"bob\",\"first_day\":1}");
        ta.userAdd("{\"coins\":5}");
        ta.userAppend("{\"decks\":[\"red\"]}");
        ta.userUnset("level");
        JSONObject user = sdk.userProperties;
        assertEquals("ann", user.getString("name"));
        assertEquals(1, user.getInt("first_day"));
        assertEquals(5, user.getInt("coins"));
        assertEquals("red", user.getJSONArray("decks").getString(0));
        assertFalse(user.has("level"));

        ta.setSuperProperties("{\"mode\":\"klondike\",\"theme\":\"dark\"}");
        // Without a name, the unset applies to DEFAULT, as the getSuperProperty("DEFAULT") check
        // below shows.
        ta.unsetSuperProperty("theme");
        JSONObject sup = ta.getSuperProperty("DEFAULT");
        assertEquals("klondike", sup.getString("mode"));
        assertFalse(sup.has("theme"));
        ta.track("deal", "{}");
        assertEquals("klondike", last(sdk, "deal").properties.getString("mode"));

        // This overload removes mode and name from DEFAULT's super properties only; the user
        // property name stays "ann".
        ta.unsetSuperProperty("DEFAULT", "mode", "name");
        assertFalse(ta.getSuperProperty("DEFAULT").has("mode"));
        assertEquals("ann", sdk.userProperties.getString("name"));
    }

    @Test
    public void consentOffOrTheSamplingRateStopsTracking() throws Exception {
        // With rate 0, the start creates no SDK and isOn reports off.
        assertNull(start("{\"sta_ta_countries\":\"US\",\"sta_ta_rate\":0}"));
        assertFalse(ta.isOn("DEFAULT"));

        // userEnable(true) then leaves an SDK under "ta_app_id" that records events.
        ta.userEnable(true);
        ThinkingAnalyticsSDK sdk = ThinkingAnalyticsSDK.instances.get("ta_app_id");
        ta.track("level_end", "{\"level\":3}");
        assertNotNull(last(sdk, "level_end"));

        // After userEnable(false), new events are dropped and isUserEnabled reads false.
        ta.userEnable(false);
        ta.track("level_quit", "{\"level\":3}");
        assertNull(last(sdk, "level_quit"));
        assertFalse(ta.isUserEnabled());
    }

    @Test
    public void adEventsCarryTheirAdFields() throws Exception {
        ThinkingAnalyticsSDK sdk = startOn();

        ta.trackAdImpression("DEFAULT", "admob", "level_end", "INTER", "ixnotia", "ca-app-pub-1/2", "{\"id\":3}");
        JSONObject show = last(sdk, "ad_show").properties;
        assertEquals("admob", show.getString("ad_id"));
        assertEquals("level_end", show.getString("ad_unit"));
        assertEquals("INTER", show.getString("ad_type"));
        assertEquals("ixnotia", show.getString("ad_platform"));
        assertEquals("ca-app-pub-1/2", show.getString("ad_unit_id"));
        assertEquals(3, show.getInt("ad_position"));
        assertEquals("admob", show.getString("playing_ad_id"));

        // Revenue 2500.0 is stored as 2.5, a factor of 1000, and the unparsable position JSON
        // gives ad_position -1.
        ta.trackAdRevenue("DEFAULT", "admob", "level_end", "INTER", "ixnotia", "ca-app-pub-1/2", 2500.0, "bad json");
        show = last(sdk, "ad_show").properties;
        assertEquals(2.5, show.getDouble("ad_revenue"), 1e-9);
        assertEquals(-1, show.getInt("ad_position"));

        ta.trackAdDidClose("DEFAULT", "admob", "level_end", "INTER", "ixnotia", "ca-app-pub-1/2", "{\"id\":3}");
        JSONObject close = last(sdk, "ad_close").properties;
        // The close event carries the ad id both as last_ad_id and as playing_ad_id.
        assertEquals("admob", close.getString("last_ad_id"));
        assertEquals("admob", close.getString("playing_ad_id"));
    }
}
