/*
 * Exercises UnitySta and the sta jobs behind it the way the game and the ad bridge call them.
 * These jobs are ad counts, per-day revenue, TopX revenue tiers and average-revenue multiples. The
 * tests check the Firebase, Facebook and Adjust events they emit and the sent or failed callbacks
 * given to the event listener. start points DGAdConfigServer.PROPERTY at a local ConfigServer,
 * resets the statics to a fresh process, empties the recorders and launches UnityPlayerActivity,
 * which makes the first open. UserPrefs survives resetStatics, so a test can simulate a restart.
 * daysPass moves the saved install and last-open times back, and token adds Adjust tokens to the
 * manifest meta-data.
 */
package com.zenbevio.melteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ixnotia.admediation.common.DGAdConfigServer;
import com.ixnotia.admediation.type.DGAdCacheGroupGrade;
import com.ixnotia.android.unity.UnityPlayerActivity;
import com.tinypiece.android.common.support.ADSupport;
import com.zenbevio.melteno.sta.BuyAdCount;
import com.zenbevio.melteno.sta.BuyMultiples;
import com.zenbevio.melteno.sta.BuyTop;
import com.zenbevio.melteno.sta.StaDefine;

import configserver.ConfigServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The statistics jobs, driven as the game and the ad bridge drive UnitySta. */
@RunWith(RobolectricTestRunner.class)
public class UnityStaTest {
    /**
     * The request path expected for the TopX config; the TopX test checks it is fetched exactly
     * once, even across a restart.
     */
    private static final String TOP_CONFIG = "/toprevenue/solitaire.klondike.patience.spider.freecell.card.free.daily/top_v2.json";
    /**
     * Read at class load, before any test changes it, so resetStatics can put the default back.
     */
    private static final String DEFAULT_AD_SHOW_DATA = BuyAdCount.getAdShowABCData();
    /**
     * Copied back into BuyMultiples.multiplesArr by resetStatics, because a reached multiple is
     * overwritten in place with -1.0.
     */
    private static final double[] DEFAULT_MULTIPLES = {2.0, 2.2, 2.4, 2.6, 2.8, 3.0, 3.3, 3.6, 4.0, 5.0, 6.0, 7.0, 8.0, 9.0, 10.0, 11.0, 12.0};

    /**
     * Every listener callback, recorded as "sent <token>" or "failed <token>".
     */
    private final List<String> sent = new ArrayList<>();
    private ConfigServer server;
    private String setting;
    private Context context;

    @Before
    public void start() throws Exception {
        server = ConfigServer.start(new File(getClass().getResource("/configserver").toURI()));
        setting = System.getProperty(DGAdConfigServer.PROPERTY);
        System.setProperty(DGAdConfigServer.PROPERTY, server.url());
        // Resets before the launch, so the launch counts as the first open of a fresh process.
        resetStatics();
        FirebaseAnalytics.events.clear();
        FirebaseCrashlytics.customKeys.clear();
        AppEventsLogger.events.clear();
        Adjust.trackedEvents.clear();
        context = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Set after the launch, so events sent during the launch are not recorded in sent.
        UnitySta.setEventListener(new UnitySta.EventListener() {
            @Override
            public void onEventDidSend(String token) {
                sent.add("sent " + token);
            }

            @Override
            public void onEventSendDidFail(String token, String errorMsg) {
                sent.add("failed " + token);
            }
        });
    }

    @After
    public void stop() {
        server.stop();
        System.setProperty(DGAdConfigServer.PROPERTY, setting);
    }

    @Test
    public void countsOpensAndDays() {
        assertTrue("the start made the first open", UnitySta.isFirstOpen());
        // The launch counted one open, so this one makes two opens today.
        UnitySta.onAppOpen();
        assertFalse(UnitySta.isFirstOpen());
        assertEquals(2, UnitySta.getAppOpenTimesDaily());
        // getAppOpenDays counts days since install: 0 now and 2 after daysPass(2).
        assertEquals(0, UnitySta.getAppOpenDays());
        assertEquals(1, UnitySta.getAppTotalDays());

        daysPass(2);
        assertEquals(2, UnitySta.getAppOpenDays());
        assertEquals("a later day counts once", 2, UnitySta.getAppTotalDays());
        // Reading the value again must not count the day a second time.
        assertEquals(2, UnitySta.getAppTotalDays());
    }

    @Test
    public void impressionMilestonesReachFirebaseFacebookAndWithATokenAdjust() {
        // Only a1 gets a token, so Adjust records tokenA1 alone.
        token("a1", "tokenA1");
        UnitySta.onAppOpen();
        // A single impression reaches the first step of several counters and their day-1 forms;
        // oa1 is not among them for this ad.
        UnitySta.onAdImpressionEvent(ad("fullscreen", "facebook", DGAdCacheGroupGrade.High, 5), "fullscreen_0");
        ShadowLooper.idleMainLooper();

        List<String> events = firebaseEvents();
        assertTrue(events.containsAll(Arrays.asList("ha1", "fa1", "a1", "na1", "day1ha1", "day1fa1", "day1a1")));
        assertFalse(events.contains("oa1"));
        assertTrue(AppEventsLogger.events.contains("a1 {}"));
        assertEquals(List.of("tokenA1"), Adjust.trackedEvents);
        // Only a1, which has a token, is reported as sent; ha1 is not.
        assertTrue(sent.contains("sent a1"));
        assertFalse(sent.contains("sent ha1"));
        // The Crashlytics keys name the network of the ad on screen, and dismissing the ad sets
        // playing_ad_id to an empty string.
        assertEquals("facebook", FirebaseCrashlytics.customKeys.get("playing_ad_network"));

        UnitySta.onAdDidDismiss(ad("fullscreen", "facebook", DGAdCacheGroupGrade.High, 5), "fullscreen_0");
        ShadowLooper.idleMainLooper();
        assertEquals("", FirebaseCrashlytics.customKeys.get("playing_ad_id"));
    }

    @Test
    public void milestonesFollowTheirListsAndStopAtTheLast() {
        UnitySta.onAppOpen();
        // Twelve rewarded videos and one banner. Each counter fires only at the values in its
        // list, so na skips 11, a stops at 6 and oa stops at 3.
        for (int i = 0; i < 12; i++) {
            UnitySta.onAdImpressionEvent(ad("rewardedvideo", "applovin", DGAdCacheGroupGrade.Low, 1), "rewardedvideo_0");
        }
        UnitySta.onAdImpressionEvent(ad("banner", "applovin", DGAdCacheGroupGrade.Low, 1), "banner_0");
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("a1", "a2", "a3", "a4", "a5", "a6"), eventsStartingWith("a[0-9]+"));
        assertEquals(List.of("na1", "na2", "na3", "na4", "na5", "na6", "na7", "na8", "na9", "na10", "na12"), eventsStartingWith("na[0-9]+"));
        assertEquals(List.of("oa1", "oa2", "oa3"), eventsStartingWith("oa[0-9]+"));
        assertEquals(List.of("day1oa1"), eventsStartingWith("day1oa[0-9]+"));
        assertEquals(10, eventsStartingWith("day1a[0-9]+").size());
        assertTrue(eventsStartingWith("h?fa[0-9]+").isEmpty());

        // The second impression comes on install day 2 and the third on day 3.
        daysPass(1);
        UnitySta.onAdImpressionEvent(ad("rewardedvideo", "applovin", DGAdCacheGroupGrade.Low, 1), "rewardedvideo_0");
        daysPass(1);
        UnitySta.onAdImpressionEvent(ad("rewardedvideo", "applovin", DGAdCacheGroupGrade.Low, 1), "rewardedvideo_0");
        ShadowLooper.idleMainLooper();
        assertEquals("day counters only on install days 1 and 2", List.of("day2oa1", "day2a1"), eventsStartingWith("day[2-9].*"));
    }

    @Test
    public void adRevenueIsTotalledPerDayOnceEnabled() {
        UnitySta.onAppOpen();
        // Before setAdRevenueEnabled(true), revenue is not totalled.
        UnitySta.onRevenuePaid(ad("fullscreen", "applovin", DGAdCacheGroupGrade.Low, 4));
        assertEquals(0, UnitySta.getAdRevenue(), 0);

        UnitySta.setAdRevenueEnabled(true);
        // eCPMs 4, 6 and 10 on install days 1, 2 and 3 give 0.004, 0.006 and 0.010, which make
        // 0.020 in all.
        UnitySta.onRevenuePaid(ad("fullscreen", "applovin", DGAdCacheGroupGrade.Low, 4));
        daysPass(1);
        UnitySta.onRevenuePaid(ad("banner", "applovin", DGAdCacheGroupGrade.Low, 6));
        daysPass(1);
        UnitySta.onRevenuePaid(ad("rewardedvideo", "applovin", DGAdCacheGroupGrade.Low, 10));

        assertEquals(0.020, UnitySta.getAdRevenue(), 1e-12);
        // Day indices start at 0, so index 0 is the install day.
        assertEquals(0.004, UnitySta.getAdRevenueOnDay(0), 1e-12);
        assertEquals(0.006, UnitySta.getAdRevenueOnDay(1), 1e-12);
        assertEquals("only the first two days are kept apart", 0, UnitySta.getAdRevenueOnDay(2), 0);
        // getAdRevenuesToDay(3) gives 0.010, only the third day's share, not the 0.020 total.
        assertEquals(0.010, UnitySta.getAdRevenuesToDay(3), 1e-12);
    }

    @Test
    public void newAdEventsByGrade() throws Exception {
        // Only aga11aga1 has a token; bga11bga1 and cga11cga1 still reach Firebase but are
        // reported to the listener as failed.
        token("aga11aga1", "tokenAga1");
        UnitySta.onAppOpen();
        highInterstitial();
        ShadowLooper.idleMainLooper();
        assertTrue(firebaseEvents().containsAll(Arrays.asList("aga11aga1", "bga11bga1", "cga11cga1")));
        assertEquals(List.of("tokenAga1"), Adjust.trackedEvents);
        assertTrue(sent.containsAll(Arrays.asList("sent aga11aga1", "failed bga11bga1", "failed cga11cga1")));

        // A low-grade and then a high-grade interstitial make three interstitials in all, two of
        // them high grade.
        UnitySta.onAdImpressionEvent(ad("fullscreen", "applovin", DGAdCacheGroupGrade.Low, 1), "fullscreen_0");
        highInterstitial();
        ShadowLooper.idleMainLooper();
        assertEquals("a threshold fires once", 1, eventsStartingWith("aga11aga1").size());
        assertEquals(1, eventsStartingWith("aga11aga2").size());
        assertTrue("a low grade ad counts as an interstitial only", eventsStartingWith("aga11aga3").isEmpty());
        // The counters are saved as JSON in UserPrefs under kNewAdEvent, keyed by event and then
        // by install day.
        JSONObject saved = new JSONObject(UserPrefs.getStringForKey(BuyAdCount.kNewAdEvent, ""));
        assertEquals(3, saved.getJSONObject("event_A").getJSONObject("day1").getJSONArray("had").getInt(0));
    }

    @Test
    public void newAdEventSwitchesFollowInstallDaysAndTotalDays() {
        UnitySta.onAppOpen();
        highInterstitial();
        daysPass(1);
        highInterstitial();
        ShadowLooper.idleMainLooper();
        // When the day-2 impression arrives the lifetime count is 2, so the first and second
        // thresholds both fire at that point.
        assertTrue("day 2 sends what the lifetime count reached at once",
                firebaseEvents().containsAll(Arrays.asList("aga12aga1", "aga12aga2", "cga12cga2")));

        // Seven more days put the install on day 9, past the last day of event A.
        daysPass(7);
        // Cleared so that only the events from the next impression are checked.
        FirebaseAnalytics.events.clear();
        highInterstitial();
        ShadowLooper.idleMainLooper();
        assertFalse(StaDefine.isEventAOn());
        assertTrue(StaDefine.isEventBOn());
        assertTrue(StaDefine.isEventCOn());
        assertTrue("event A ends after install day 7", eventsStartingWith("aga.*").isEmpty());
        assertTrue(firebaseEvents().containsAll(Arrays.asList("bga13bga3", "cga12cga3")));
    }

    @Test
    public void newAdEventDaysFollowTheDayListsNotTheKeyCount() throws Exception {
        // Saved data from a build with other days: event A lacks day 1, event B has a day 6.
        String data = "{\"event_A\":{\"day2\":{\"had\":[1]}},"
                + "\"event_B\":{\"day1\":{},\"day2\":{},\"day3\":{},\"day4\":{},\"day5\":{},\"day6\":{}}}";
        // The saved data is loaded by the start that follows the reset and the open.
        UserPrefs.setStringForKey(BuyAdCount.kNewAdEvent, data);
        resetStatics();
        UnitySta.onAppOpen();
        daysPass(1);
        highInterstitial();
        ShadowLooper.idleMainLooper();
        assertEquals("day 2 is loaded although day 1 is missing", List.of("aga12aga1"), eventsStartingWith("aga.*"));

        // Loading the same data and writing it back keeps event A's day-2 had list as [1], even
        // though day 1 is absent.
        NewAdEvent.getInstance().initFromJson(new JSONObject(data));
        JSONObject eventA = NewAdEvent.getInstance().updateJson().getJSONObject("event_A");
        assertEquals("[1]", eventA.getJSONObject("day2").getJSONArray("had").toString());
    }

    @Test
    public void topXEventsFromTheDownloadedConfigAndAgainAfterARestart() throws Exception {
        token("asr11asr30", "tokenDay1Top30");
        token("asr11asr25", "tokenDay1Top25");
        token("awr11awr30", "tokenWeek1Top30");
        launch();
        // With the config downloaded and the country set, this revenue fires the day-1 top 30
        // token.
        UnitySta.onRevenuePaid(ad("fullscreen", "applovin", DGAdCacheGroupGrade.Low, 4));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("tokenDay1Top30"), Adjust.trackedEvents);
        assertTrue(firebaseEvents().containsAll(Arrays.asList("day1_revenue", "week1_revenue")));
        assertEquals(List.of(TOP_CONFIG), topRequests());
        UnitySta.setCountryCode("US");
        assertEquals("the game reports the country again: spent tiers stay spent", List.of("tokenDay1Top30"), Adjust.trackedEvents);

        // The app is started again: the kept config serves, and spent thresholds stay spent.
        resetStatics();
        // After the restart the same revenue adds the week-1 top 30 and day-1 top 25 tokens
        // without repeating the first, and the server still saw a single TopX request.
        launch();
        UnitySta.onRevenuePaid(ad("fullscreen", "applovin", DGAdCacheGroupGrade.Low, 4));
        assertEquals(List.of("tokenDay1Top30", "tokenWeek1Top30", "tokenDay1Top25"), Adjust.trackedEvents);
        assertEquals(List.of(TOP_CONFIG), topRequests());
    }

    @Test
    public void multiplesEventsOfTheAverageRevenue() throws Exception {
        token("aj2", "tokenAj2");
        UnitySta.setAdRevenueEnabled(true);
        launch();
        // An eCPM of 4.5 gives a revenue of 0.0045; aj2 is sent and aj2a2 is reported failed
        // because it has no token.
        UnitySta.onRevenuePaid(ad("fullscreen", "applovin", DGAdCacheGroupGrade.Low, 4.5));
        assertEquals(List.of("sent aj2", "failed aj2a2"), multiples());

        sent.clear();
        UnitySta.onRevenuePaid(ad("fullscreen", "applovin", DGAdCacheGroupGrade.Low, 0.5));
        assertEquals("a multiple without a token stays armed", List.of("failed aj2a2", "failed aj2a4"), multiples());
        assertEquals(List.of("tokenAj2"), Adjust.trackedEvents);
        // The first saved multiple, 2.0, is now -1.0, and 2.2 follows it.
        assertTrue(UserPrefs.getStringForKey(BuyMultiples.kMultiples_list, "").startsWith("-1.0,2.2,"));
    }

    /** The game opens the app, the TopX config downloads, and the game reports the country. */
    private void launch() throws InterruptedException {
        UnitySta.onAppOpen();
        // Waits up to about five seconds for the TopX download to report success, idling the main
        // looper in between, and stops early once it has.
        for (int i = 0; i < 500 && !StaDefine.isS3RequestSuccess(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        UnitySta.setCountryCode("US");
    }

    /** Days pass: the install and the last open move that far into the past. */
    private static void daysPass(int days) {
        // Whole days in milliseconds, so two days make 172800000. device_activate_time is stored
        // as a double, app_last_open_time as a long.
        long shift = days * 86400000L;
        UserPrefs.setDoubleForKey("device_activate_time", UserPrefs.getDoubleForKey("device_activate_time", 0) - shift);
        UserPrefs.setLongForKey("app_last_open_time", UserPrefs.getLongForKey("app_last_open_time", 0) - shift);
    }

    private List<String> topRequests() {
        List<String> list = new ArrayList<>();
        // Keeps only the TopX paths among all the requests the server received.
        for (String request : server.requests()) {
            if (request.startsWith("/toprevenue/")) {
                list.add(request);
            }
        }
        return list;
    }

    private void highInterstitial() {
        UnitySta.onAdImpressionEvent(ad("fullscreen", "adsense", DGAdCacheGroupGrade.High, 20), "fullscreen_0");
    }

    private static ADSupport.AdInfo ad(String type, String platform, DGAdCacheGroupGrade grade, double ecpm) {
        // subs is false for adsense and facebook and true for every other platform, while the last
        // flag is true for every ad.
        boolean subs = !platform.equals("adsense") && !platform.equals("facebook");
        return new ADSupport.AdInfo(type, platform, grade, ecpm, "USD", "unit_1", "network_placement", "transaction", subs, true);
    }

    /** An Adjust event token in the manifest meta-data, as the owner deploys them. */
    private void token(String event, String token) {
        // Writes into the package info kept by Robolectric's package manager, so later meta-data
        // reads see the token under the com.melteno.adjust.event. prefix.
        ApplicationInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo;
        // metaData is null when the manifest declares none.
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putString("com.melteno.adjust.event." + event, token);
    }

    private static List<String> firebaseEvents() {
        List<String> names = new ArrayList<>();
        // Holds the recorded list's lock while copying, since events may still be logged from
        // other threads.
        synchronized (FirebaseAnalytics.events) {
            for (FirebaseAnalytics.LoggedEvent event : FirebaseAnalytics.events) {
                names.add(event.name);
            }
        }
        return names;
    }

    private static List<String> eventsStartingWith(String regex) {
        List<String> names = new ArrayList<>();
        for (String name : firebaseEvents()) {
            // String.matches needs the whole name to match, so "a[0-9]+" matches "a1" but not
            // "na1" or "day1a1".
            if (name.matches(regex)) {
                names.add(name);
            }
        }
        return names;
    }

    private List<String> multiples() {
        List<String> list = new ArrayList<>();
        for (String s : sent) {
            // Keeps entries made of one word, a space, and an event name that starts with aj.
            if (s.matches("\\w+ aj.*")) {
                list.add(s);
            }
        }
        return list;
    }

    /** The statics a process starts with; the prefs stay. */
    private static void resetStatics() throws Exception {
        set(UnitySta.class, "newbieFuncs", 0L);
        set(UnitySta.class, "firstOpen", false);
        set(UnitySta.class, "numStarted", 0);
        set(UnitySta.class, "sListener", null);
        set(UnitySta.class, "sEventListener", null);
        set(UnitySta.class, "sAdRevenueEnabled", false);
        // StaDefine is reset through its own setters, while the other jobs are reset through their
        // fields.
        StaDefine.updateEventSwitch(1, 1);
        StaDefine.setCountryCodeSuccess(false);
        StaDefine.setS3RequestSuccess(false);
        set(BuyAdCount.class, "instance", null);
        // Restores the ad show data read at class load.
        BuyAdCount.setAdShowABCData(DEFAULT_AD_SHOW_DATA);
        set(BuyTop.class, "instance", null);
        set(BuyTop.class, "jsonData", null);
        set(BuyTop.class, "revenueTopConfig", null);
        set(BuyTop.class, "countryCode", null);
        set(BuyTop.class, "hasUpdate", false);
        ((List<?>) get(BuyTop.class, "dayXTopValue")).clear();
        ((List<?>) get(BuyTop.class, "weekXTopValue")).clear();
        set(BuyMultiples.class, "instance", null);
        set(BuyMultiples.class, "hasUpdate", false);
        set(BuyMultiples.class, "stdRevenues", 0.0);
        // multiplesArr is refilled in place rather than replaced, with as many defaults as the
        // array holds.
        double[] multiples = (double[]) get(BuyMultiples.class, "multiplesArr");
        System.arraycopy(DEFAULT_MULTIPLES, 0, multiples, 0, multiples.length);
    }

    /**
     * Static fields only: null is passed as the target.
     */
    private static Object get(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Static fields only: null is passed as the target.
     */
    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
