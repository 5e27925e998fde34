/*
 * Launches UnityPlayerActivity and checks the purchase interface it exposes without a licence key.
 * Setup and support stay unreported, billing is not called, and a purchase is answered at once
 * with a failure message to Unity. reset clears the static IAP instances, the billing record and
 * the Unity messages before and after each test, so each launch builds the IAP again.
 */
package com.melteno.iap.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.ixnotia.android.unity.UnityPlayerActivity;
import com.melteno.unity.iap.IUnityIap;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The purchase side as the start joins it and the game calls it. The licence key is never in the
 * app's manifest, so setup stops at the key check; what lies behind it is checked by reading.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityIapImplTest {
    @Before
    public void reset() throws Exception {
        // Static singletons outlive a test within one process, and nulling them makes the next
        // activity create a new IAP.
        clear(UnityPlayerActivity.class, "sIap");
        clear(DDIap.class, "INSTANCE");
        BillingClient.reset();
        UnityPlayer.messages.clear();
    }

    @After
    public void tearDown() throws Exception {
        reset();
    }

    @Test
    public void setupWithoutKeyStopsThere() {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        idle();
        IUnityIap iap = UnityPlayerActivity.getIap();
        assertFalse(iap.isIapSetup());
        assertFalse(iap.isIapSupported());
        // An empty call list shows that setup stopped before any billing client call.
        assertEquals("[]", BillingClient.calls.toString());
        // No setup-finished message reached Unity either.
        assertEquals(0, count("onIabSetupFinished", UnityPlayer.messages));
        UnityPlayer.messages.clear();
        // With setup not done, the purchase is rejected for the requested sku with an empty error
        // string.
        iap.purchase("coins");
        assertEquals("[UnityMessenger.onIapPurchaseFailure({\"sku\":\"coins\",\"error\":\"\"})]", UnityPlayer.messages.toString());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int count(String part, List<String> lines) {
        int n = 0;
        // Iterates over a copy, so messages added meanwhile cannot disturb the loop.
        for (String line : new ArrayList<>(lines)) {
            if (line.contains(part)) {
                n++;
            }
        }
        return n;
    }

    private static void clear(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        // Passing null as the target works because the field is static.
        field.set(null, null);
    }
}
