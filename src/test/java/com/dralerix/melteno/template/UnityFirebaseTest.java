/*
 * Checks, under Robolectric, that what the game hands to UnityFirebase and FGException ends up in
 * the Firebase Analytics and Crashlytics records and in Adjust. Before each test the native
 * library and the static event, user-property, exception and custom-key collections are emptied,
 * and only then is the launcher activity built, so whatever Firebase initialisation records during
 * setup is still there when the test body runs. The ad revenue test reads event values back
 * through logged as three-decimal strings, which makes the thresholds and the splitting easy to
 * compare.
 */
package com.dralerix.melteno.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ixnotia.admediation.type.DGAdCacheGroupGrade;
import com.ixnotia.android.unity.UnityPlayerActivity;
import com.lanvavo.diguogameshow.exception.FGException;
import com.tinypiece.android.common.support.ADSupport;

import nativelib.NativeLib;
import nativelib.ShadowMeltenoGameShow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UnityFirebaseTest {
    @Before
    public void start() {
        // The records are cleared before the activity is built, not after, because activity setup
        // is what writes the push token that the first test checks.
        NativeLib.reset();
        FirebaseAnalytics.events.clear();
        FirebaseAnalytics.userProperties.clear();
        FirebaseCrashlytics.exceptions.clear();
        FirebaseCrashlytics.customKeys.clear();
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // Runs the callbacks that setup posted to the main looper, so initialisation has finished
        // before any test looks at Adjust or the native library.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Gathers the "value" parameter of every recorded event with this name, in logging order.
     * Formatting with Locale.US and "%.3f" turns 0.012 into "0.012" whatever the default locale's
     * decimal separator is.
     */
    private static List<String> logged(String name) {
        List<String> values = new ArrayList<>();
        for (FirebaseAnalytics.LoggedEvent event : FirebaseAnalytics.events) {
            if (event.name.equals(name)) {
                values.add(String.format(Locale.US, "%.3f", event.params.getDouble("value")));
            }
        }
        return values;
    }

    @Test
    public void gameEventsAndUserPropertiesReachFirebase() {
        // Firebase init hands the push token to Adjust and the native library.
        assertNotNull(Adjust.pushToken);
        assertEquals(Adjust.pushToken, ShadowMeltenoGameShow.pending.get("token"));

        UnityFirebase.analyticsLogEvent("level_end", "{\"level\":3}");
        UnityFirebase.analyticsLogEvent("shop", "{\"revenue\":\"1.5\"}");
        UnityFirebase.setUserProperty("player_level", "12");

        // Event 0 is level_end. Its JSON number 3 arrives as the string "3", and because it has no
        // revenue key, getDouble returns the Bundle default of 0.0.
        Bundle levelEnd = FirebaseAnalytics.events.get(0).params;
        assertEquals("3", levelEnd.getString("level"));
        assertEquals(0.0, levelEnd.getDouble("revenue"), 0);
        // A revenue given as a JSON string stays a string parameter and is not turned into a
        // double.
        assertEquals("1.5", FirebaseAnalytics.events.get(1).params.getString("revenue"));
        assertEquals("12", FirebaseAnalytics.userProperties.get("player_level"));
    }

    @Test
    public void adRevenueIsSentOnceItReachesACentAndSplitIntoTwoCentEvents() {
        // An impression at eCPM 4 is worth 4 / 1000 = 0.004, as the ad_impression values below
        // show.
        ADSupport.AdInfo small = new ADSupport.AdInfo("fullscreen", "admob", DGAdCacheGroupGrade.High, 4, "USD",
                "unit-2", "placement", "tx", false, false);
        UnityFirebase.logAdImpressionEvent(small);
        UnityFirebase.logAdImpressionEvent(small);
        // Two impressions add up to 0.008, which is still under one cent, so nothing has been
        // logged yet.
        assertEquals(0, logged("ad_impression").size());
        // The third impression brings the total to 0.012, at or above one cent. The whole total
        // goes out as one ad_impression, and because it is under two cents it also gives a single
        // split event.
        UnityFirebase.logAdImpressionEvent(small);
        assertEquals(List.of("0.012"), logged("ad_impression"));
        assertEquals(List.of("0.012"), logged("Total_Ads_Revenue_001split002"));

        // The events list is cleared so that logged sees only the next ad. The expected 0.053 (not
        // 0.065) shows that the pending total went back to zero after the sum was sent.
        FirebaseAnalytics.events.clear();
        UnityFirebase.logAdImpressionEvent(new ADSupport.AdInfo("fullscreen", "admob", DGAdCacheGroupGrade.High, 53,
                "USD", "unit-2", "placement", "tx", false, true));
        assertEquals(List.of("0.053"), logged("Total_Ads_Revenue_001"));
        // 0.053 is cut into two-cent pieces: 0.020 + 0.020, with the remaining 0.013 as the last
        // piece.
        assertEquals(List.of("0.020", "0.020", "0.013"), logged("Total_Ads_Revenue_001split002"));

        UnityFirebase.logAdEcpmEvent(small);
        // The last recorded event is the one logAdEcpmEvent just logged. It carries the raw eCPM
        // 4.0, and the High grade is reported as ad_level 2.
        Bundle ecpm = FirebaseAnalytics.events.get(FirebaseAnalytics.events.size() - 1).params;
        assertEquals(4.0, ecpm.getDouble("value"), 0);
        assertEquals(2, ecpm.getInt("ad_level"));
    }

    @Test
    public void crashKeysAndExceptionsReachCrashlyticsDirectlyAndThroughFGException() {
        // Keys and exceptions set through UnityFirebase and through FGException go into the same
        // Crashlytics records in call order, which is why "direct" is at index 0 and "native" at
        // index 1.
        UnityFirebase.setCrashlyticsCustomKey("scene", "menu");
        UnityFirebase.recordException("direct");
        FGException.setExceptionCustomKey("native_state", "loading");
        FGException.onException("native");

        assertEquals("menu", FirebaseCrashlytics.customKeys.get("scene"));
        assertEquals("loading", FirebaseCrashlytics.customKeys.get("native_state"));
        assertEquals("direct", FirebaseCrashlytics.exceptions.get(0).getMessage());
        assertEquals("native", FirebaseCrashlytics.exceptions.get(1).getMessage());
    }

    @Test
    public void adjustAttributionReachesFirebase() {
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.adid = "adid-1";
        attribution.network = "Organic";
        attribution.campaign = "";
        attribution.adgroup = "";
        // The "abtest" switch is on only while setAttribution runs. The finally block turns it off
        // even if the call throws, so no later test inherits it.
        DDJni.setTestOn("abtest", true);
        try {
            UnityFirebase.setAttribution(attribution);
        } finally {
            DDJni.setTestOn("abtest", false);
        }

        // The adid becomes the Analytics user id. The empty adgroup is replaced by "test_abtest",
        // and the empty campaign is not set as a user property.
        assertEquals("adid-1", FirebaseAnalytics.userId);
        assertEquals("Organic", FirebaseAnalytics.userProperties.get("network"));
        assertEquals("test_abtest", FirebaseAnalytics.userProperties.get("adgroup"));
        assertFalse(FirebaseAnalytics.userProperties.containsKey("campaign"));
        FirebaseAnalytics.LoggedEvent event = FirebaseAnalytics.events.get(0);
        assertEquals("adjust_attr", event.name);
        assertEquals("test_abtest", event.params.getString("adgroup"));
    }
}
