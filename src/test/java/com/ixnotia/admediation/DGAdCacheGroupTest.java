/*
 * Checks that an interstitial cache group requests its strategy's platforms through the request
 * manager and fills the cache database, and that repeated failures freeze a network unit. Each
 * test builds placement data and a strategy from JSON. It then launches the group with a listener
 * that always allows caching and hands out FakeAdapter instances. After 20 s of main-looper time
 * it reads FakeAdapter.loads, the database and the adapters' frozen times. The error field is read
 * each time an adapter is made, and it decides whether the loads succeed.
 */
package com.ixnotia.admediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DGAdCacheGroupTest {
    private final DGAdRequestMgr mgr = new DGAdRequestMgr();
    private DGAdCacheGroup group;
    /**
     * Left null, FakeAdapter loads succeed; a test sets it before launch to make every load fail
     * with that code.
     */
    private DGAdErrorCode error;

    @Before
    public void setUp() throws Exception {
        // FakeAdapter.loads is static and shared by all tests, so it is cleared first.
        FakeAdapter.loads.clear();
        DGAdCacheDataBaseTest.freshDataBase();
        mgr.addPlacemnt("fullscreen_0");
        mgr.setScheduleInterval(200);
        mgr.launch();
    }

    @After
    public void tearDown() {
        group.invalidate();
        mgr.destroy();
    }

    private void launch(String strategy) throws Exception {
        // Unit ids are built from the strategy's hash so each test's units differ, which keeps
        // per-unit static state such as frozen times apart between tests; ecpm falls 20, 15, 10
        // from admob_0 to admob_2.
        final DGAdPlacementData data = DGAdPlacementData.build(new JSONObject("{\"platforms\": {"
                + "\"admob_0\": {\"platform_id\": \"" + strategy.hashCode() + "-0\", \"ecpm\": 20},"
                + "\"admob_1\": {\"platform_id\": \"" + strategy.hashCode() + "-1\", \"ecpm\": 15},"
                + "\"admob_2\": {\"platform_id\": \"" + strategy.hashCode() + "-2\", \"ecpm\": 10}}}"), DGAdType.Interstitial, false);
        group = DGAdCacheGroup.build(DGAdType.Interstitial, DGAdStrategy.build(new JSONObject(strategy), null), mgr,
                new DGAdCacheGroup.Listener() {
                    public boolean isPaused(DGAdCacheGroup g) { return false; }
                    public boolean shouldCache(String platform) { return true; }
                    public boolean shouldCacheAdpater(DGAdAdapter adapter) { return true; }
                    public DGAdAdapter adapterForPlatform(String p) {
                        return new FakeAdapter(p, data.getPlatformInfo(p), DGAdType.Interstitial, mgr, error);
                    }
                    public void onRequestLoaded(DGAdRequest request) { }
                    public void onRequestFailedToLoad(DGAdRequest request, DGAdErrorCode e) { }
                });
        group.setPlacementData(data);
        group.launch();
        // With the 200 ms schedule interval this lets many ticks and the adapters' posted results
        // run.
        DGAdRequestMgrTest.idle(20000);
    }

    @Test
    public void requestsItsPlatformsInOrderUpToItsSaturation() throws Exception {
        String strategy = "{\"grade\": \"High\", \"platforms\": [\"admob_0\", \"admob_1\", \"admob_2\"], \"saturation\": 2,"
                + " \"request_interval\": 1000, \"round_interval\": 5000}";
        launch(strategy);

        String id = String.valueOf(strategy.hashCode());
        // Saturation 2 stops after admob_0 and admob_1, in strategy order; admob_2 is never
        // loaded.
        assertEquals(Arrays.asList(id + "-0", id + "-1"), FakeAdapter.loads);
        assertEquals(2, DGAdCacheDataBase.getInstance().count(DGAdType.Interstitial));
        // The top ad is admob_0's, the one with ecpm 20.
        assertEquals(id + "-0", DGAdCacheDataBase.getInstance().top(DGAdType.Interstitial).getNetworkUnitId());
    }

    @Test
    public void freezesANetworkAfterItsFailuresReachTheStrategyCount() throws Exception {
        error = DGAdErrorCode.NO_FILL;
        String strategy = "{\"grade\": \"High\", \"platforms\": [\"admob_0\"], \"saturation\": 1,"
                + " \"round_interval\": 1000, \"frozen_ms\": 60000, \"frozen_req_nums\": 2}";
        launch(strategy);

        String unit = strategy.hashCode() + "-0";
        // Two loads and no more within 20 s: once the second NO_FILL reaches frozen_req_nums 2,
        // the unit gets a frozen time and is not requested again.
        assertEquals(Arrays.asList(unit, unit), FakeAdapter.loads);
        assertTrue(DGAdAdapter.getSdkFrozenMs(unit) > 0);
    }
}
