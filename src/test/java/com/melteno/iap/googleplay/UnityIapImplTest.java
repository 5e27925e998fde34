package com.melteno.iap.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.ixnotia.android.unity.UnityPlayerActivity;
import com.melteno.unity.iap.IUnityIap;
import com.melteno.unity.iap.IUnityPurchase;
import com.melteno.unity.iap.IUnitySkuDetails;
import com.tinypiece.android.common.support.ADSupport;
import com.unity3d.player.UnityPlayer;
import com.zenbevio.melteno.UnitySta;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

/**
 * The purchase side as the start joins it and the game calls it. The licence key is never in the
 * app's manifest: tests that go past the key check give their own key pair as the test app's
 * meta-data, and sign the purchases they add to the billing stand-in with it.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityIapImplTest {
    private static KeyPair sKeys;
    private final List<String> sta = new ArrayList<>();
    private ActivityController<UnityPlayerActivity> game;

    @Before
    public void reset() throws Exception {
        clear(UnityPlayerActivity.class, "sIap");
        clear(DDIap.class, "INSTANCE");
        BillingClient.reset();
        UnityPlayer.messages.clear();
        UnitySta.setListener(new StaRecorder());
    }

    @After
    public void tearDown() throws Exception {
        reset();
        UnitySta.setListener(null);
    }

    @Test
    public void setupWithoutKeyStopsThere() {
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        idle();
        IUnityIap iap = UnityPlayerActivity.getIap();
        assertFalse(iap.isIapSetup());
        assertFalse(iap.isIapSupported());
        assertEquals("[]", BillingClient.calls.toString());
        assertEquals(0, count("onIabSetupFinished", UnityPlayer.messages));
        UnityPlayer.messages.clear();
        iap.purchase("coins");
        assertEquals("[UnityMessenger.onIapPurchaseFailure({\"sku\":\"coins\",\"error\":\"\"})]", UnityPlayer.messages.toString());
    }

    @Test
    public void productDetailsForTheIdsAsked() {
        IUnityIap iap = start();
        assertTrue(UnityPlayer.messages.contains("UnityMessenger.onIabSetupFinished(true)"));
        assertTrue(BillingClient.calls.contains("querySkuDetails inapp [coins, noads, gold]"));
        assertTrue(BillingClient.calls.contains("querySkuDetails subs [vip]"));
        iap.purchase("coins");
        assertEquals("start coins with details", sta.get(0));
        idle();
        // A product never asked for has no details: the purchase fails and the dialog says why.
        iap.purchase("gems");
        idle();
        assertEquals("start gems", sta.get(2));
        assertEquals("failed gems: An unknown error occured!", sta.get(3));
        assertEquals("In-app purchases are not supported on this device.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void purchaseFlowEndingUnpaidReportsTheFailure() {
        IUnityIap iap = start();
        iap.purchase("coins");
        iap.purchase("coins"); // one purchase at a time: the second is ignored
        idle();
        assertEquals(1, count("launchBillingFlow coins"));
        assertEquals("failed coins with details: The purchase flow ended unpaid.", sta.get(1));
        assertTrue(UnityPlayer.messages.contains(
                "UnityMessenger.onIapPurchaseFailure({\"sku\":\"coins\",\"error\":\"The purchase flow ended unpaid.\"})"));
        assertFalse(iap.isAdRemoved());
    }

    @Test
    public void addedPurchaseIsConsumedOrAcknowledgedAndReported() throws Exception {
        IUnityIap iap = start();
        iap.purchase("coins");
        add("inapp", "coins", "t1", false, true);
        idle();
        assertEquals(1, count("consume t1"));
        assertEquals("purchased coins", sta.get(1));
        assertTrue(last().startsWith("UnityMessenger.productPurchaseSucceeded({"));
        assertTrue(last().contains("\"productId\": \"coins\"") && last().contains("\"itemType\": \"CONSUMABLE\""));

        iap.purchase("gold"); // listed as non-consumable: acknowledged, not consumed
        add("inapp", "gold", "t2", false, true);
        idle();
        assertEquals(1, count("acknowledge t2"));
        assertEquals("purchased gold", sta.get(3));
        assertTrue(last().contains("\"itemType\": \"ENTITLED\""));

        // A purchase whose signature the key does not verify is never granted.
        iap.purchase("noads");
        add("inapp", "noads", "t3", false, false);
        idle();
        assertEquals(0, count("consume t3"));
        assertEquals(5, sta.size());
        assertFalse(iap.isAdRemoved());
    }

    @Test
    public void noAdProductSetsTheAdRemovedFlag() throws Exception {
        IUnityIap iap = start();
        iap.purchase("coins");
        add("inapp", "coins", "t1", false, true);
        idle();
        assertFalse(iap.isAdRemoved()); // com.melteno.iab.noad is 0: only the listed no-ad product counts
        iap.purchase("noads");
        add("inapp", "noads", "t2", false, true);
        idle();
        assertTrue(iap.isAdRemoved());
        clear(DDIap.class, "INSTANCE");
        assertTrue(iap.isAdRemoved()); // kept in the game's preferences
    }

    @Test
    public void subscriptionsAndRestoreReportWhatTheStoreHolds() throws Exception {
        add("subs", "vip", "t1", false, true);
        add("inapp", "gold", "t2", true, true);
        IUnityIap iap = start();
        assertEquals(1, count("acknowledge t1"));
        assertTrue(iap.isSubsSupported());
        assertEquals("purchased gold", sta.get(0));
        assertEquals("purchased vip", sta.get(1));
        assertEquals(1, iap.getSubs().length);
        assertEquals("https://play.google.com/store/account/subscriptions?sku=vip&package="
                + RuntimeEnvironment.getApplication().getPackageName(), iap.getSubsUrl());

        UnityPlayer.messages.clear();
        iap.restore();
        idle();
        assertTrue(UnityPlayer.messages.get(0).startsWith("UnityMessenger.onSubscriptions([{"));
        assertTrue(UnityPlayer.messages.get(0).contains("\"productId\":\"vip\",\"itemType\":\"SUBSCRIPTION\""));
        assertEquals(2, count("productPurchaseSucceeded", UnityPlayer.messages));

        // Back in the foreground, the purchases are asked for again.
        game.pause().stop();
        game.restart().resume();
        idle();
        assertEquals(3, count("queryPurchases subs"));
    }

    private IUnityIap start() {
        try {
            if (sKeys == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(1024);
                sKeys = generator.generateKeyPair();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("com.melteno.iab.key", Base64.encodeToString(sKeys.getPublic().getEncoded(), Base64.NO_WRAP));
        metaData.putString("com.melteno.iab.skus.inapp", "coins,noads,gold");
        metaData.putString("com.melteno.iab.skus.subs", "vip");
        metaData.putString("com.melteno.iab.skus.non_consumable", "gold");
        metaData.putInt("com.melteno.iab.noad", 0);
        metaData.putString("com.melteno.iab.skus.noad", "noads");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        idle();
        return UnityPlayerActivity.getIap();
    }

    /** A test's own purchase in the billing stand-in, signed with the test's key or (signed false) not. */
    private void add(String type, String sku, String token, boolean acknowledged, boolean signed) throws Exception {
        String json = "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\",\"orderId\":\"o-" + token
                + "\",\"packageName\":\"" + RuntimeEnvironment.getApplication().getPackageName()
                + "\",\"purchaseTime\":1700000000000,\"purchaseState\":1,\"autoRenewing\":true,\"acknowledged\":" + acknowledged + "}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(sKeys.getPrivate());
        signer.update((signed ? json : json + " ").getBytes("UTF-8"));
        BillingClient.addPurchase(type, json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int count(String call) {
        return count(call, BillingClient.calls);
    }

    private static int count(String part, List<String> lines) {
        int n = 0;
        for (String line : new ArrayList<>(lines)) {
            if (line.contains(part)) {
                n++;
            }
        }
        return n;
    }

    private static String last() {
        return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
    }

    private static void clear(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Records what UnitySta hands its listener about purchases. */
    private class StaRecorder implements UnitySta.Listener {
        public void onAdImpression(ADSupport.AdInfo info, String placement) {}
        public void onAdRewarded(ADSupport.AdInfo info, String placement) {}
        public void onRevenuePaid(ADSupport.AdInfo info) {}
        public void onAdDidClick(ADSupport.AdInfo info, String placement) {}
        public void onAdDidDismiss(ADSupport.AdInfo info, String placement) {}

        public void onIapStartPurchase(String productId, IUnitySkuDetails skuDetails) {
            sta.add("start " + productId + (skuDetails != null ? " with details" : ""));
        }

        public void onIapPurchased(IUnityPurchase unityPurchase, IUnitySkuDetails skuDetails) {
            sta.add("purchased " + unityPurchase.getSku());
        }

        public void onIabPurchaseFailed(String productId, IUnitySkuDetails skuDetails, String errorMsg) {
            sta.add("failed " + productId + (skuDetails != null ? " with details" : "") + ": " + errorMsg);
        }
    }
}
