/*
 * Runs the ad mediation end to end under Robolectric. Each test nulls the mediation singletons and
 * per-SDK state through reflection, resets the ad SDK records, and registers a Recorder that turns
 * listener callbacks into short strings. It may also serve a config file through a local
 * ConfigServer whose URL goes to the mediation in a system property, and then it builds the
 * launcher activity, which starts the mediation. Tests wait on the recorded events or the
 * manager's cache while time on the main looper moves forward, act for the user through the SDK
 * classes (show, click, close), and check Unity messages, Crashlytics keys, banner layout rules
 * and listener events. tearDown stops the server and puts the property back.
 */
package com.ixnotia.admediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.applovin.sdk.AppLovinSdk;
import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ixnotia.admediation.common.DGAdConfigServer;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.placement.DGAdInterstitialPlacement;
import com.ixnotia.admediation.type.DGAdType;
import com.ixnotia.android.unity.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;
import com.zenbevio.melteno.UserPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import configserver.ConfigServer;

/**
 * The ad jobs, driven as the game drives them: the launcher activity starts the mediation, and the
 * game calls DGAdMediationManager; the network stand-ins play the user's part.
 */
@RunWith(RobolectricTestRunner.class)
public class AdMediationTest {
    /**
     * The package name forms the path of the MAX config file that the mediation fetches,
     * "ads/MAX/<package>.json".
     */
    private static final String PACKAGE = "solitaire.klondike.patience.spider.freecell.card.free.daily";
    /**
     * A copy-on-write list lets waitFor and the assertions read and iterate the events while
     * listener callbacks are still adding to them, with no ConcurrentModificationException.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * This is the property's value before the test, read when the test instance is created, so
     * tearDown can restore it or clear it.
     */
    private final String setting = System.getProperty(DGAdConfigServer.PROPERTY);
    private ConfigServer server;
    private DGAdMediationManager manager;

    @Before
    public void setUp() throws Exception {
        // These static fields hold the singletons and the per-SDK in-use and freeze state. Setting
        // them to null keeps a manager, config, cache or frozen unit from an earlier test out of
        // this one.
        Object[][] singletons = {
                {DGAdMediationManager.class, "mInstance"}, {DGAdConfig.class, "instance"},
                {com.ixnotia.admediation.extent.DGS3Devices.class, "sInstance"}, {DGAdCacheDataBase.class, "sInstance"},
                {DGAdRequestMgr.class, "mInstance"}, {DGAdRequestMgr.class, "mBannerInstance"},
                {com.ixnotia.admediation.common.DGAdNetwork.class, "sInstance"},
                {DGAdAdapter.class, "sInUseSdkIds"}, {DGAdAdapter.class, "sFrozenSdkMs"}, {DGAdAdapter.class, "sFrozenSdkNums"},
        };
        for (Object[] s : singletons) {
            Field f = ((Class<?>) s[0]).getDeclaredField((String) s[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        MobileAds.reset();
        AppLovinSdk.reset();
        AudienceNetworkAds.reset();
        UnityPlayer.messages.clear();
        FirebaseCrashlytics.customKeys.clear();
        // getInstance after the reset builds a new manager. The Recorder is added before launch so
        // the SDK init and launch callbacks are caught.
        manager = DGAdMediationManager.getInstance();
        manager.addListener(new Recorder());
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
        // Restoring (or clearing) the property means that tests which never call serve fall back
        // to the default config source.
        if (setting == null) System.clearProperty(DGAdConfigServer.PROPERTY);
        else System.setProperty(DGAdConfigServer.PROPERTY, setting);
    }

    /** Serves this config file (and no other) to the mediation. */
    private void serve(String path, String json) throws Exception {
        // Writes the JSON at the requested relative path under a new temporary root and serves
        // only that root. This has to run before launch, because the URL is handed over through
        // the property that the mediation reads.
        File root = Files.createTempDirectory("config").toFile();
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), json);
        server = ConfigServer.start(root);
        System.setProperty(DGAdConfigServer.PROPERTY, server.url());
    }

    private void launch() {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // A step of 0 runs only what is already due on the main looper, without moving the clock,
        // until the mediation reports that it launched.
        waitFor(() -> events.contains("launched"), 0);
    }

    /**
     * Lets time pass on the main looper, stepMs at a time, until done; the config downloads' threads
     * get up to 30 s of real time.
     */
    private static void waitFor(BooleanSupplier done, long stepMs) {
        // The 30000 ms deadline is measured in real time. Each pass sleeps 1 ms so background
        // download threads can make progress, then moves the main looper forward by stepMs of
        // simulated time. The final assertion makes a timeout fail the test instead of hanging it.
        long deadline = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            ShadowLooper.idleMainLooper(stepMs, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void waitFor(BooleanSupplier done) {
        // Steps of 100 ms move simulated time forward, so delayed loads, retries and refreshes get
        // their turn.
        waitFor(done, 100);
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    private static void assertUnityGot(String... messages) {
        for (String m : messages) {
            // Unity messages are stored with the "UnityMessenger." prefix. The failure text prints
            // all of them to show what did arrive.
            assertTrue(m + " in " + UnityPlayer.messages, UnityPlayer.messages.contains("UnityMessenger." + m));
        }
    }

    @Test
    public void mediationLaunchesFromTheConfigs() {
        launch();
        // "launched" must come directly after "initComplete Self+Max". For example, if init
        // completes at index 3, the launch must be at index 4.
        assertEquals(events.indexOf("initComplete Self+Max") + 1, events.indexOf("launched"));
        assertUnityGot("onEcpmLaunched()");
        assertTrue(AppLovinSdk.log.contains("initialize"));
        assertNotNull(manager.getPlacement("banner_0"));
        assertNotNull(manager.getPlacement("rewardedvideo_0"));
        // The US privacy string is where the ad SDKs look for it.
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(DGAdUtils.getContext()).getString("IABUSPrivacy_String", null));
    }

    @Test
    public void placementsWithNothingToCacheAreEnabledQuietly() throws Exception {
        // No platform for any country: no priorities, so no cache manager.
        serve("config/ecpm_bid2", "{\"rewardedvideo_0\": {\"platforms\": {\"admob_0\": {\"platform_id\": \"ca-app-pub-0000000000000000/2000000001\","
                + " \"ecpm\": 30.0}}, \"countries\": {\"all\": [{\"platform\": \"admob_9\"}]},"
                + " \"strategies\": [{\"grade\": \"High\", \"platforms\": [\"admob_0\"], \"saturation\": 1}], \"options\": {}}}");
        // With this config the rewarded placement exists, but since no country names a listed
        // platform, it gets no cache manager.
        launch();
        assertNull(manager.getPlacement("rewardedvideo_0").getCacheMgr());
        // A placement the config does not name has no data at all.
        DGAdPlacement missing = new DGAdInterstitialPlacement("fullscreen_9", null, null, false, manager);
        missing.enableCache(true);
        assertNull(missing.getCacheMgr());
    }

    @Test
    public void anInvalidatedRewardedVideoHasNoCreative() {
        launch();
        // After invalidate, the adapter reports an empty string as the creative id, not null.
        DGAdAdapter adapter = manager.getPlacement("rewardedvideo_0").buildAdapter("admob_0");
        adapter.invalidate();
        assertEquals("", adapter.getAdInfo().getCreativeId());
    }

    @Test
    public void anInterstitialIsCachedAndShown() {
        launch();
        waitFor(() -> manager.hasCached("fullscreen_0"));
        // A token set before the show is echoed back in every Unity message of that show as
        // "token":"level-3".
        manager.setToken("fullscreen_0", "level-3");
        manager.showPlacement("fullscreen_0");
        idle();
        // After one interstitial show, the integer stored under UserPrefs key "a" is 1. While the
        // ad plays, Crashlytics holds "fullscreen" as playing_ad_type.
        assertEquals(1, UserPrefs.getIntegerForKey("a", 0));
        assertEquals("fullscreen", FirebaseCrashlytics.customKeys.get("playing_ad_type"));
        // clickAd and closeAd act for the user on the showing ad. Each idle delivers the resulting
        // callbacks before the next step.
        MobileAds.clickAd();
        idle();
        MobileAds.closeAd();
        idle();
        String ad = "({\"token\":\"level-3\",\"platform\":\"adsense\"})";
        assertUnityGot("onInterstitialShown" + ad, "onInterstitialClicked" + ad, "onInterstitialDismissed" + ad);
        // Closing the ad resets playing_ad_id to an empty string. The AdMob ad is reported to
        // Unity with platform "adsense".
        assertEquals("", FirebaseCrashlytics.customKeys.get("playing_ad_id"));
    }

    @Test
    public void aRewardedVideoIsShownAndRewards() {
        launch();
        waitFor(() -> manager.hasCached("rewardedvideo_0"));
        manager.showPlacement("rewardedvideo_0");
        idle();
        MobileAds.closeAd();
        idle();
        List<String> unity = UnityPlayer.messages;
        String ad = "({\"token\":\"\",\"platform\":\"adsense\"})";
        // Indexes in the message list fix the order: shown, then completed, then dismissed. A
        // plain close is enough for the reward to be reported before the dismissal.
        assertTrue(unity.toString(), unity.indexOf("UnityMessenger.onRewardedVideoShown" + ad)
                < unity.indexOf("UnityMessenger.onRewardedVideoCompleted" + ad));
        assertTrue(unity.indexOf("UnityMessenger.onRewardedVideoCompleted" + ad)
                < unity.indexOf("UnityMessenger.onRewardedVideoDismissed" + ad));
    }

    private View bannerView() {
        // Returns the first DGAdBannerView among the ad parent layout's children, or null when no
        // banner has been added.
        ViewGroup parent = DGAdUtils.getAdParentLayout();
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof DGAdBannerView) return parent.getChildAt(i);
        }
        return null;
    }

    private int rule(int verb) {
        // Reads one RelativeLayout rule of the banner's layout params. RelativeLayout.TRUE means
        // the rule, such as ALIGN_PARENT_TOP, is set.
        return ((RelativeLayout.LayoutParams) bannerView().getLayoutParams()).getRule(verb);
    }

    @Test
    public void aBannerShowsAtTopOrBottomAndHides() throws Exception {
        // No refresh_time: the banner refreshes every DGAdPlacement.DEF_REFRESH_SECS.
        serve("config/ecpm_bid2", "{\"banner_0\": {\"platforms\": {\"admob_0\": {\"platform_id\": \"ca-app-pub-0000000000000000/3000000001\","
                + " \"ecpm\": 1.5}}, \"countries\": {\"all\": [{\"platform\": \"admob_0\"}]},"
                + " \"strategies\": [{\"grade\": \"High\", \"platforms\": [\"admob_0\"], \"saturation\": 1}], \"options\": {}}}");
        // MAX reports 0.002 for its banner unit, and the listener gets a price of 2.0, which is
        // the revenue times 1000.
        AppLovinSdk.revenueFor("max-banner-0", 0.002);
        launch();
        // true puts the banner at the top, so ALIGN_PARENT_TOP is set. Calling showBanner again
        // with false moves it to ALIGN_PARENT_BOTTOM.
        manager.showBanner("banner_0", true, false);
        waitFor(() -> events.contains("refresh AppLovin"));
        assertTrue(events.toString(), events.contains("revenue banner_0 2.0"));
        assertEquals(View.VISIBLE, bannerView().getVisibility());
        assertEquals(RelativeLayout.TRUE, rule(RelativeLayout.ALIGN_PARENT_TOP));
        // The admob_0 impression comes after the AppLovin refresh, and Unity hears of it as
        // platform "adsense".
        waitFor(() -> events.contains("impression banner_0 admob_0"));
        assertUnityGot("onBannerShown({\"token\":\"\",\"platform\":\"adsense\"})");

        manager.showBanner("banner_0", false, false);
        assertEquals(RelativeLayout.TRUE, rule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        manager.hidePlacement("banner_0");
        // hidePlacement keeps the view in the layout but sets it to GONE, which is why bannerView
        // still finds it.
        assertEquals(View.GONE, bannerView().getVisibility());
    }

    @Test
    public void withoutSelfMediationTheMaxAdIsUsed() throws Exception {
        // This MAX config turns self mediation off for "all" countries and gives the MAX unit ids,
        // so only "Max" reports init completion.
        serve("ads/MAX/" + PACKAGE + ".json", "{\"all\": {\"disable_self_mediation\": true, \"amazon_app_key\": \"key\","
                + " \"fullscreen_0\": {\"unit_id\": \"max-fs\"},"
                + " \"rewardedvideo_0\": {\"unit_id\": \"max-rv\", \"amazon_unit_id\": \"amazon-rv\"}}}");
        launch();
        assertTrue(events.contains("initComplete Max"));
        waitFor(() -> events.contains("filled rewardedvideo_0 max-rv"));
        manager.showPlacement("rewardedvideo_0");
        idle();
        AppLovinSdk.closeAd();
        idle();
        // Closing the MAX rewarded ad completes it and reports platform "applovin" to Unity.
        assertUnityGot("onRewardedVideoCompleted({\"token\":\"\",\"platform\":\"applovin\"})");
        waitFor(() -> events.contains("filled fullscreen_0 max-fs"));
        manager.showPlacement("fullscreen_0");
        idle();
        AppLovinSdk.closeAd();
        idle();
        assertUnityGot("onInterstitialDismissed({\"token\":\"\",\"platform\":\"applovin\"})");
        // Closing an interstitial gives no reward. With self mediation off, AdMob is never asked
        // to load a rewarded ad.
        assertFalse(events.toString(), events.contains("reward fullscreen_0"));
        assertFalse(MobileAds.log.toString(), MobileAds.log.stream().anyMatch(l -> l.startsWith("load rewarded")));
    }

    @Test
    public void theNoAdDefaultTurnsBannersOff() {
        // The no-ad default is set before launch. One simulated second then passes, which gives
        // any scheduled banner work time to run.
        manager.setNoAdDefault();
        launch();
        manager.showBanner("banner_0", true, false);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The banner is either never added or not visible, and MAX never gets a banner load for
        // its unit.
        assertTrue(bannerView() == null || bannerView().getVisibility() != View.VISIBLE);
        assertFalse(AppLovinSdk.log.toString(), AppLovinSdk.log.contains("load BANNER max-banner-0"));
    }

    @Test
    public void facebookLoadingTooOftenFreezesItsUnitForTenMinutes() {
        String unit = "000000000000000_2000000002";
        // The AdMob unit fails 3 loads and the Audience Network unit fails 1002. The wait ends
        // once the adapter records a freeze for the Audience Network unit, and that frozen time
        // must be more than 9 × 60 × 1000 = 540000 ms.
        MobileAds.failLoads("ca-app-pub-0000000000000000/2000000001", 3);
        AudienceNetworkAds.failLoads(unit, 1002);
        launch();
        waitFor(() -> DGAdAdapter.getSdkFrozenMs(unit) > 0);
        assertTrue(DGAdAdapter.getSdkFrozenMs(unit) > 9 * 60 * 1000);
    }

    /**
     * Each callback a test checks becomes "kind placement detail", and the others are left empty.
     * The price is appended as a double, which gives "revenue banner_0 2.0".
     */
    private class Recorder implements DGAdMediationManager.DGAdMediationManagerListener {
        public void onPlacementFilled(DGAdPlacement p, DGAdInfo i) { events.add("filled " + p.getPlacement() + " " + i.getPlatformId()); }
        public void onStartLoad(DGAdType t, String ad) { }
        public void onPlacementClick(DGAdPlacement p, DGAdInfo i, Object h) { events.add("click " + p.getPlacement()); }
        public void onPlacementImpression(DGAdPlacement p, DGAdInfo i, Object h) { events.add("impression " + p.getPlacement() + " " + i.getPlatformId()); }
        public void onRevenuePaid(DGAdPlacement p, DGAdInfo i) { events.add("revenue " + p.getPlacement() + " " + i.getPrice()); }
        public void onBannerDidRefresh(DGAdPlacement p, String ad) { events.add("refresh " + ad); }
        public void onBannerDidFailToRefresh(DGAdPlacement p, String ad) { }
        public void onPlacementDismissed(DGAdPlacement p, DGAdInfo i) { events.add("dismissed " + p.getPlacement()); }
        public void onPlacementFailedToShow(DGAdPlacement p, DGAdInfo i) { events.add("failedToShow " + p.getPlacement()); }
        public void onRewardedVideoPlayCompleted(DGAdPlacement p, DGAdInfo i) { events.add("reward " + p.getPlacement()); }
        public void onRewardedVideoDidFailToPlay(DGAdPlacement p, DGAdInfo i) { }
        public void onSdkInitStart(String s) { }
        public void onSdkInitComplete(String s) { events.add("initComplete " + s); }
        public void onAdMediationDidLaunch() { events.add("launched"); }
    }
}
