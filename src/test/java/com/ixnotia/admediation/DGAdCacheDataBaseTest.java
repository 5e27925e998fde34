/*
 * Checks that DGAdCacheDataBase keeps loaded adapters best first and answers type, grade-mask,
 * platform and unit-id queries, and that pop and invalidate remove entries and tell its listener.
 * The four adapters are built directly with a grade and floor eCPM, with no network involved, and
 * a new database singleton is used each time.
 */
package com.ixnotia.admediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixnotia.admediation.type.DGAdCacheGroupGrade;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DGAdCacheDataBaseTest {
    /**
     * Drops the singleton so getInstance builds an empty database. The method is package-private
     * static, so other tests in this package can call it too.
     */
    static DGAdCacheDataBase freshDataBase() throws Exception {
        Field instance = DGAdCacheDataBase.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        return DGAdCacheDataBase.getInstance();
    }

    /**
     * The unit id goes into the info map under the key the config uses for that platform's
     * placement id, so getNetworkUnitId and unit-id lookups find it.
     */
    private static DGAdAdapter adapter(String platformId, String unitId, DGAdType type, DGAdCacheGroupGrade grade, double ecpm) {
        Map<String, Object> info = new HashMap<>();
        info.put(DGAdConfig.getSdkPlacmentKey(DGAdConfig.getAdPlatform(platformId)), unitId);
        DGAdAdapter adapter = new DGAdAdapter(platformId, info, type);
        adapter.setGrade(grade);
        adapter.setFloorEcpm(ecpm);
        return adapter;
    }

    @Test
    public void keepsLoadedAdaptersBestFirstAndAnswersTypeGradeAndPlatformQueries() throws Exception {
        DGAdCacheDataBase db = freshDataBase();
        final List<String> events = new ArrayList<>();
        // Records "+unit" on each insert and "-unit" on each removal, so the last assertion can
        // check the order of both.
        db.setListener(new DGAdCacheDataBase.Listener() {
            public void onCacheDidInsert(DGAdCacheDataBase d, DGAdAdapter a) { events.add("+" + a.getNetworkUnitId()); }
            public void onCacheDidRemove(DGAdCacheDataBase d, DGAdAdapter a) { events.add("-" + a.getNetworkUnitId()); }
        });
        DGAdAdapter low = adapter("admob_2", "low", DGAdType.Interstitial, DGAdCacheGroupGrade.Low, 2);
        DGAdAdapter high = adapter("admob_0", "high", DGAdType.Interstitial, DGAdCacheGroupGrade.High, 20);
        DGAdAdapter fb = adapter("facebook_0", "fb", DGAdType.Interstitial, DGAdCacheGroupGrade.Middle, 12);
        DGAdAdapter rv = adapter("admob_0", "rv", DGAdType.RewardedVideo, DGAdCacheGroupGrade.High, 30);
        for (DGAdAdapter a : Arrays.asList(low, high, fb, rv)) {
            db.pushCache(a);
        }

        // Grades are bit flags, and OR-ing High and Middle asks for either one.
        int highOrMiddle = DGAdCacheGroupGrade.High.getValue() | DGAdCacheGroupGrade.Middle.getValue();
        assertSame(high, db.top(DGAdType.Interstitial));
        // Among the interstitials, High with eCPM 20 comes before Middle with eCPM 12. The Low one
        // and the rewarded one do not match.
        assertEquals(Arrays.asList(high, fb), db.getGrades(DGAdType.Interstitial, highOrMiddle));
        assertEquals(2, db.count(DGAdType.Interstitial, highOrMiddle));
        // A platform value also works as a mask: exactly one cached interstitial is from Facebook.
        assertEquals(1, db.count(DGAdType.Interstitial, DGAdPlatform.Facebook.getValue()));
        assertSame(fb, db.get(DGAdType.Interstitial, DGAdPlatform.Facebook, DGAdCacheGroupGrade.Middle.getValue()));
        // The Facebook interstitial is Middle, so asking for Facebook at High finds nothing.
        assertFalse(db.has(DGAdType.Interstitial, DGAdPlatform.Facebook.getValue(), DGAdCacheGroupGrade.High.getValue()));
        assertTrue(db.has(DGAdType.Interstitial, "low"));
        // Unit-id lookups are per ad type, so "low" is not found among rewarded videos.
        assertFalse(db.has(DGAdType.RewardedVideo, "low"));

        // pop takes the adapter out by unit id, which fires "-high". The Middle adapter (eCPM 12)
        // then becomes the top over Low (eCPM 2).
        assertSame(high, db.pop(DGAdType.Interstitial, "high"));
        assertSame(fb, db.top(DGAdType.Interstitial));
        // The first invalidate removes the adapter and marks it invalidated. A second call returns
        // false because the adapter is gone, which leaves one interstitial, fb.
        assertTrue(db.invalidate(low));
        assertTrue(low.isInvalidated());
        assertFalse(db.invalidate(low));
        assertEquals(1, db.count(DGAdType.Interstitial));
        assertEquals(Arrays.asList("+low", "+high", "+fb", "+rv", "-high", "-low"), events);
    }
}
