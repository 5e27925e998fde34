/*
 * Drives DGAdRequestMgr on Robolectric's main looper with requests whose FakeAdapter never reports
 * back, so a request stays in flight until the manager's own timers act. One test checks that
 * queued requests are sent one per schedule tick. The other checks that a request times out and is
 * later discarded at the times it was built with. The listener only records event names and always
 * lets a request be sent.
 */
package com.ixnotia.admediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DGAdRequestMgrTest {
    private final DGAdRequestMgr mgr = new DGAdRequestMgr();
    private final List<String> events = new ArrayList<>();

    private final DGAdRequest.Listener listener = new DGAdRequest.Listener() {
        public void onRequestLoaded(DGAdRequest r) { events.add("loaded"); }
        public void onRequestFailedToLoad(DGAdRequest r, DGAdErrorCode e) { events.add("failed"); }
        public DGAdRequest.Code onRequestWillSent(DGAdRequest r) { return DGAdRequest.Code.Send; }
        public void onRequestTimeout(DGAdRequest r) { events.add("timeout"); }
        public void onRequestDiscard(DGAdRequest r) { events.add("discard"); }
    };

    /**
     * Moves the main looper's clock forward by ms and runs the tasks due by then;
     * DGAdCacheGroupTest uses it too.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** An adapter that never answers. */
    private static DGAdAdapter silent(String platformId, String unitId) {
        // With a null manager FakeAdapter records the load but posts no outcome. The one-entry map
        // puts unitId under the platform's SDK placement key, and that is the id recorded in
        // loads.
        return new FakeAdapter(platformId, Collections.<String, Object>singletonMap(
                DGAdConfig.getSdkPlacmentKey(DGAdConfig.getAdPlatform(platformId)), unitId), DGAdType.Interstitial, null, null);
    }

    @Before
    public void setUp() {
        FakeAdapter.loads.clear();
        mgr.addPlacemnt("fullscreen_0");
        mgr.setScheduleInterval(1000);
    }

    @After
    public void tearDown() {
        mgr.destroy();
    }

    @Test
    public void sendsOneQueuedRequestPerTick() {
        mgr.addRequest(DGAdRequest.build(silent("admob_0", "r-a"), listener, 0, 0));
        mgr.addRequest(DGAdRequest.build(silent("facebook_0", "r-b"), listener, 0, 0));
        mgr.launch();

        // Ticks are 1000 ms apart: within the first 500 ms r-a is sent and r-b waits; 1000 ms
        // later r-b is sent too, and both stay counted as requests since neither answers.
        idle(500);
        assertEquals(Arrays.asList("r-a"), FakeAdapter.loads);
        assertEquals(1, mgr.getPendings());
        idle(1000);
        assertEquals(Arrays.asList("r-a", "r-b"), FakeAdapter.loads);
        assertEquals(2, mgr.getRequests());
    }

    @Test
    public void timesOutThenDiscardsAsSet() {
        DGAdAdapter adapter = silent("admob_0", "r-t");
        // Times out after 5000 ms and is discarded at 8000 ms: at 5500 only the timeout has fired
        // and the request is still held; at 8500 it is discarded, gone, and its adapter
        // invalidated.
        DGAdRequest request = DGAdRequest.build(adapter, listener, 5000, 8000);
        // hasRequest looks requests up by this id.
        request.setRequestId("r-t");
        mgr.addRequest(request);
        mgr.launch();

        idle(500);
        assertTrue(mgr.hasRequest("r-t"));
        idle(5000);
        assertEquals(Arrays.asList("timeout"), events);
        assertEquals(1, mgr.getRequests());
        idle(3000);
        assertEquals(Arrays.asList("timeout", "discard"), events);
        assertFalse(mgr.hasRequest("r-t"));
        assertTrue(adapter.isInvalidated());
    }
}
