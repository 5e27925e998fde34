/*
 * Each test resets the mediation singletons and SDK state by reflection, then builds the launcher
 * activity. It waits until a placement exists, using both wall-clock sleeps and main-looper time.
 * The bidding test serves its own ecpm config from a temp folder and checks that the Facebook bid
 * is cached at its price, shown, and bid for again once closed. The native tests show the exit
 * dialog with and without a cached ad, slide the main native ad into a rect, and show, click and
 * close the X ad. They read the views and the messages sent to Unity.
 */
package com.ixnotia.admediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dralerix.melteno.template.NativeHelper;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.biddingkit.facebook.bidder.FacebookBidder;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.ixnotia.admediation.bidding.DGAdBidRequestMgr;
import com.ixnotia.admediation.common.DGAdConfigServer;
import com.ixnotia.admediation.common.DGAdNetwork;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.extent.DGS3Devices;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;
import com.ixnotia.android.unity.UnityPlayerActivity;
import com.melteno.kidsgamecommon.R;
import com.unity3d.player.UnityPlayer;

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
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import configserver.ConfigServer;

/**
 * Facebook bidding and the native ads (main, X and exit dialog), driven as the game drives them:
 * the launcher activity starts the mediation, the game calls NativeHelper.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeAdsAndBiddingTest {
    /**
     * Facebook placement id shared by the config, the bidder setup and the log assertions.
     */
    private static final String FB_UNIT = "000000000000000_2000000002";
    /**
     * Captured per test instance and restored in tearDown; only the bidding test changes the
     * property.
     */
    private final String setting = System.getProperty(DGAdConfigServer.PROPERTY);
    private ConfigServer server;

    @Before
    public void setUp() throws Exception {
        // Nulls each listed static, including the singletons and the adapters' SDK-id maps, so
        // each test launches mediation from nothing instead of inheriting the previous test's
        // instances and cached ads.
        Object[][] statics = {
                {DGAdMediationManager.class, "mInstance"}, {DGAdConfig.class, "instance"}, {DGS3Devices.class, "sInstance"},
                {DGAdCacheDataBase.class, "sInstance"}, {DGAdRequestMgr.class, "mInstance"}, {DGAdRequestMgr.class, "mBannerInstance"},
                {DGAdBidRequestMgr.class, "mInstance"}, {DGAdNetwork.class, "sInstance"}, {DGAdAdapter.class, "sInUseSdkIds"},
                {DGAdAdapter.class, "sFrozenSdkMs"}, {DGAdAdapter.class, "sFrozenSdkNums"},
                {DGAdNativeHelper.class, "mInstance"}, {DGAdNativeHelper.class, "mNativeAd"},
                {NativeHelper.class, "mInstance"}, {NativeHelper.class, "mNativeAdX"}, {NativeHelper.class, "mNativeAdExit"},
                {NativeHelper.class, "mNativeAdXInstance"}, {NativeHelper.class, "mNativeAdXLayout"}, {NativeHelper.class, "mExitLayout"},
        };
        for (Object[] s : statics) {
            Field f = ((Class<?>) s[0]).getDeclaredField((String) s[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        // Resets the SDK classes' state and logs, and the recorded Unity messages, that the
        // assertions read.
        MobileAds.reset();
        AudienceNetworkAds.reset();
        FacebookBidder.reset();
        UnityPlayer.messages.clear();
    }

    @After
    public void tearDown() {
        // Only the bidding test starts a server.
        if (server != null) server.stop();
        if (setting == null) System.clearProperty(DGAdConfigServer.PROPERTY);
        else System.setProperty(DGAdConfigServer.PROPERTY, setting);
    }

    private void launch() {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // Done once either native_0 or rewardedvideo_0 exists; rewardedvideo_0 is the only
        // placement in the bidding test's config.
        waitFor(() -> DGAdMediationManager.getInstance().getPlacement("native_0") != null
                || DGAdMediationManager.getInstance().getPlacement("rewardedvideo_0") != null);
    }

    /** Lets time pass on the main looper until done; the config downloads' threads get up to 30 s. */
    private static void waitFor(BooleanSupplier done) {
        // The deadline is wall-clock time, so background download threads get real time; each pass
        // also advances the main looper by 100 ms so posted and delayed tasks run.
        long deadline = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // Fails the test if the condition never held within 30 s.
        assertTrue(done.getAsBoolean());
    }

    /**
     * Depth-first, returning the first match in pre-order: the root itself, then each child's
     * subtree in turn; null if none matches.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The dialog is the parent of its native_ad view inside the ad parent layout; null once that
     * view is gone.
     */
    private static View exitDialog() {
        return DGAdUtils.getAdParentLayout().findViewById(R.id.native_ad) == null ? null
                : (View) DGAdUtils.getAdParentLayout().findViewById(R.id.native_ad).getParent();
    }

    @Test
    public void aPlacementWithBidsCachesTheFacebookBidAtItsPrice() throws Exception {
        File root = Files.createTempDirectory("config").toFile();
        File ecpm = new File(root, "config/ecpm_bid2");
        ecpm.getParentFile().mkdirs();
        // Only admob_0 and admob_1, at ecpm 30 and 20, are in the strategy; facebook_0, at ecpm
        // 15, is listed under bids only, and launch_delay is 0.
        Files.writeString(ecpm.toPath(), "{\"rewardedvideo_0\": {\"platforms\": {"
                + "\"admob_0\": {\"platform_id\": \"rv-admob-0\", \"ecpm\": 30.0},"
                + "\"admob_1\": {\"platform_id\": \"rv-admob-1\", \"ecpm\": 20.0},"
                + "\"facebook_0\": {\"platform_placement_id\": \"" + FB_UNIT + "\", \"platform_app_id\": \"000000000000000\", \"ecpm\": 15.0}},"
                + "\"countries\": {\"all\": [{\"platform\": \"admob_0\"}, {\"platform\": \"admob_1\"}, {\"platform\": \"facebook_0\"}]},"
                + "\"strategies\": [{\"grade\": \"High\", \"platforms\": [\"admob_0\", \"admob_1\"], \"saturation\": 2}],"
                + "\"bids\": [\"facebook_0\"], \"options\": {\"launch_delay\": 0}}}");
        server = ConfigServer.start(root);
        System.setProperty(DGAdConfigServer.PROPERTY, server.url());
        // A bid of 4000 for the unit, which is cached below at a price of 40.0; the Facebook ad
        // then tops the cache over admob_0's ecpm 30.
        FacebookBidder.bidFor(FB_UNIT, 4000);
        launch();

        DGAdCacheDataBase cache = DGAdCacheDataBase.getInstance();
        waitFor(() -> cache.has(DGAdType.RewardedVideo, FB_UNIT));
        DGAdAdapter top = cache.top(DGAdType.RewardedVideo);
        assertEquals(DGAdPlatform.Facebook, top.getPlatform());
        assertEquals(40.0, top.getPrice(), 1e-9);
        // The log shows the bid asked for a rewarded video and won, and the ad loaded from the
        // bid.
        assertTrue(FacebookBidder.log.toString(), FacebookBidder.log.contains("bid " + FB_UNIT + " REWARDED_VIDEO"));
        assertTrue(FacebookBidder.log.toString(), FacebookBidder.log.contains("win " + FB_UNIT));
        assertTrue(AudienceNetworkAds.log.toString(), AudienceNetworkAds.log.contains("load rewarded " + FB_UNIT + " bid"));

        // Shown, its unit is in use as its ad leaves the cache: the group asks again later, once it is closed.
        DGAdMediationManager.getInstance().showPlacement("rewardedvideo_0");
        ShadowLooper.idleMainLooper();
        assertTrue(AudienceNetworkAds.log.toString(), AudienceNetworkAds.log.contains("show rewarded " + FB_UNIT));
        AudienceNetworkAds.closeAd();
        // Cleared so the check below can only match a bid made after the ad was closed.
        FacebookBidder.log.clear();
        waitFor(() -> cache.has(DGAdType.RewardedVideo, FB_UNIT));
        assertTrue(FacebookBidder.log.toString(), FacebookBidder.log.contains("bid " + FB_UNIT + " REWARDED_VIDEO"));
    }

    @Test
    public void theExitDialogIsPlainWithoutANativeAdAndNoKeepsTheGame() {
        // Makes loads of this native unit fail, so the exit dialog opens with no native ad cached.
        MobileAds.failLoads("ca-app-pub-0000000000000000/4000000001", 3);
        launch();
        NativeHelper.showNativeAdExit(false, "", "");
        View dialog = exitDialog();
        assertNotNull(dialog);
        // The plain dialog holds no TextView, so none of an ad's text is present.
        assertNull(find(dialog, TextView.class));

        // The no button closes the dialog without quitting: no onAppQuit reaches Unity.
        dialog.findViewById(R.id.no).performClick();
        assertNull(exitDialog());
        assertFalse(UnityPlayer.messages.toString(), UnityPlayer.messages.contains("UnityMessenger.onAppQuit()"));
    }

    @Test
    public void theExitDialogShowsTheCachedNativeAdAndYesQuits() {
        launch();
        waitFor(NativeHelper::hasNativeAdExit);
        NativeHelper.showNativeAdExit(false, "", "");
        View dialog = exitDialog();
        // Runs queued main-looper tasks before the ad's title is read.
        ShadowLooper.idleMainLooper();
        TextView title = dialog.findViewById(com.ixnotia.admediation.base.R.id.native_title);
        // The title is the test ad's text, naming the native unit that was requested.
        assertEquals("Native ad ca-app-pub-0000000000000000/4000000001", title.getText().toString());

        ((ImageButton) dialog.findViewById(R.id.yes)).performClick();
        assertNull(exitDialog());
        assertTrue(UnityPlayer.messages.toString(), UnityPlayer.messages.contains("UnityMessenger.onAppQuit()"));
    }

    @Test
    public void theNativeAdSlidesInToItsRect() {
        launch();
        waitFor(DGAdNativeHelper::hasNativeAd);
        DGAdNativeHelper.setNativeAdRect(20, 100, 300, 200, false);
        DGAdNativeHelper.showNativeAd(false, "", "");
        View ad = DGAdNativeHelper.getNativeAd().getAdLayout();
        // After each doPresentAnimation gets a second of looper time, the ad rests at its rect
        // with zero translation on the axis checked.
        DGAdNativeHelper.doPresentAnimation(2, 10);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, ad.getTranslationY(), 0);
        DGAdNativeHelper.doPresentAnimation(1, 10);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, ad.getTranslationX(), 0);
    }

    @Test
    public void theNativeXAdShowsAndItsCloseTellsUnity() {
        launch();
        waitFor(NativeHelper::hasNativeAdX);
        NativeHelper.showNativeAdX("", "top");
        ShadowLooper.idleMainLooper();
        View x = DGAdUtils.getAdParentLayout().findViewById(R.id.ContentLayout);
        assertNotNull(x.findViewById(com.ixnotia.admediation.base.R.id.native_title));
        // Showing the X ad tells Unity, with an empty token and the platform name.
        assertTrue(UnityPlayer.messages.toString(), UnityPlayer.messages.contains("UnityMessenger.onNativeAdShown({\"token\":\"\",\"platform\":\"adsense\"})"));

        // The exit dialog takes the next native ad; the X ad on screen still reports its clicks.
        waitFor(NativeHelper::hasNativeAdExit);
        NativeHelper.showNativeAdExit(false, "", "");
        find(x, NativeAdView.class).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(UnityPlayer.messages.toString(), UnityPlayer.messages.contains("UnityMessenger.onNativeAdClicked({\"token\":\"\",\"platform\":\"adsense\"})"));

        // Without a rect the ad fills its place, the close button above it.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, NativeHelper.getNativeAdX().getNativeLayout().getLayoutParams().height);

        // The first ImageButton found in x is the close button; clicking it removes ContentLayout
        // and sends onNativeXDismissed for native_0.
        find(x, ImageButton.class).performClick();
        assertNull(DGAdUtils.getAdParentLayout().findViewById(R.id.ContentLayout));
        assertTrue(UnityPlayer.messages.toString(), UnityPlayer.messages.contains("UnityMessenger.onNativeXDismissed(native_0)"));
    }
}
