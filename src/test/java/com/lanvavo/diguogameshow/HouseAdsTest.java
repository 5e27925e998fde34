/*
 * Checks house ads: an item shown in FGBannerView, and a native ad taken from the list the native
 * library downloads. start serves the /configserver test resource through a ConfigServer, points
 * the config property at it, resets what NativeLib records and starts the launcher; stop restores
 * the property. Presentations and clicks are checked against the calls NativeLib records.
 */
package com.lanvavo.diguogameshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.ixnotia.admediation.common.DGAdConfigServer;
import com.ixnotia.android.unity.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import configserver.ConfigServer;
import nativelib.NativeLib;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HouseAdsTest {
    private UnityPlayerActivity activity;
    private ConfigServer server;
    private String setting;

    @Before
    public void start() throws Exception {
        server = ConfigServer.start(new File(getClass().getResource("/configserver").toURI()));
        setting = System.getProperty(DGAdConfigServer.PROPERTY);
        System.setProperty(DGAdConfigServer.PROPERTY, server.url());
        NativeLib.reset();
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Cleared after setup, so the start's messages don't count in the tests.
        UnityPlayer.messages.clear();
    }

    @After
    public void stop() {
        server.stop();
        System.setProperty(DGAdConfigServer.PROPERTY, setting);
    }

    /**
     * Returns the text of the TextView with that id inside parent; a missing view or a view of
     * another type throws.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void houseBannerShowsItsItemAndReportsTheClick() {
        FGAppBannerItem item = new FGAppBannerItem();
        item.name = "Spider Solitaire";
        item.descriptions = new String[]{"Play now"};
        FGBannerView banner = FGBannerView.getInstance(activity);
        banner.setItem(item);

        assertEquals("Spider Solitaire", text(banner, R.id.title));
        assertEquals("Play now", text(banner, R.id.content));
        assertEquals(View.VISIBLE, banner.findViewById(R.id.install).getVisibility());
        // performClick returns true only when a click listener ran, so this also proves the banner
        // has one.
        assertTrue(banner.performClick());
        assertTrue(NativeLib.calls.contains("setBannerIsClicked()"));
    }

    @Test
    public void houseNativeAdFromTheServedListShowsInTheStartsLayoutAndReportsTheClick() throws InterruptedException {
        // The library downloads its house-ad list once started.
        for (int i = 0; i < 500 && NativeLib.houseAds.isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertTrue(FGNativeHelper.hasNative());

        // Shows the ad at the "menu" position; that string comes back in the presented, clicked
        // and hide reports below.
        FGNativeHelper.showNativeAd(false, "", "menu");
        FGNativeAd ad = FGNativeHelper.getNativeAd();
        assertSame(FGNativeHelper.getAdParentLayout(), ad.getAdLayout().getParent());
        assertTrue(ad.isVisible());
        assertEquals("FreeCell", text(ad.getAdLayout(), R.id.native_title));
        assertEquals("Get", text(ad.getAdLayout(), R.id.native_cta));
        assertTrue(NativeLib.calls.contains("setNativeIsPresented(5, com.example.freecell, market://details?id=com.example.freecell, menu)"));

        ((View) ad.getAdLayout().findViewById(R.id.native_title).getParent()).performClick();
        assertTrue(NativeLib.calls.contains("setNativeIsClicked(5, com.example.freecell, market://details?id=com.example.freecell, menu)"));

        FGNativeHelper.hideNativeAd(true);
        assertTrue(UnityPlayer.messages.contains("UnityMessenger.didHideNative(menu)"));
    }
}
