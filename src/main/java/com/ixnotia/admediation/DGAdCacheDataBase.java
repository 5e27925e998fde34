/*
 * Keeps one shared list of loaded ad adapters, ordered best first by price times discount, and
 * answers lookups over it. pushCache inserts each adapter at its ranked position. Every query
 * scans the list through first or all, which match the ad type and then an optional Filter on unit
 * id, subs flag or bit masks. pop and invalidate take adapters out through remove, so the listener
 * hears of each insert and removal; only invalidate also invalidates the adapter itself.
 */
package com.ixnotia.admediation;

import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * The cache of loaded adapters shared by every placement. Adapters are kept best first (highest
 * price after the subs discount); the queries filter by ad type and by a grade mask
 * (DGAdCacheGroupGrade values, int) or a platform mask (DGAdPlatform values, long). Every removal
 * is reported to the listener.
 */
public class DGAdCacheDataBase {
    /**
     * Called on the caller's thread right after the list has changed, so the adapter is already in
     * or out of the cache when the callback runs.
     */
    public interface Listener {
        void onCacheDidInsert(DGAdCacheDataBase db, DGAdAdapter adapter);

        void onCacheDidRemove(DGAdCacheDataBase db, DGAdAdapter adapter);
    }

    private interface Filter {
        boolean accept(DGAdAdapter adapter);
    }

    private static final Comparator<DGAdAdapter> BEST_FIRST = new Comparator<DGAdAdapter>() {
        @Override
        public int compare(DGAdAdapter lhs, DGAdAdapter rhs) {
            // The arguments are swapped so a higher score sorts first: a score of 6 (price 6,
            // discount 1) goes ahead of 5 (price 10, discount 0.5), and a negative result means
            // lhs ranks higher.
            return Double.compare(rhs.getPrice() * rhs.getDiscount(), lhs.getPrice() * lhs.getDiscount());
        }
    };

    private static DGAdCacheDataBase sInstance;

    private final ArrayList<DGAdAdapter> mAdapters = new ArrayList<>();
    private Listener mListener;

    public static synchronized DGAdCacheDataBase getInstance() {
        if (sInstance == null) {
            sInstance = new DGAdCacheDataBase();
        }
        return sInstance;
    }

    /**
     * Orders a caller's list the same way as the cache; Collections.sort is stable, so equal
     * scores keep their order.
     */
    public static void sort(ArrayList<DGAdAdapter> adapters) {
        Collections.sort(adapters, BEST_FIRST);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void pushCache(DGAdAdapter adapter) {
        // Inserted after every adapter that is at least as good, so equal prices keep arrival order.
        int index = 0;
        // With cached scores 8, 5, 5 and a new score of 5, each compare returns -1 or 0, so index
        // reaches 3 and the new adapter goes last among the fives.
        while (index < mAdapters.size() && BEST_FIRST.compare(mAdapters.get(index), adapter) <= 0) {
            index++;
        }
        mAdapters.add(index, adapter);
        if (mListener != null) {
            mListener.onCacheDidInsert(this, adapter);
        }
    }

    /**
     * Takes out the first adapter of the type whose network unit id matches, reporting the removal
     * without invalidating the adapter; returns null for a null id or when nothing matches.
     */
    public DGAdAdapter pop(DGAdType adType, String networkUnitId) {
        for (DGAdAdapter adapter : mAdapters) {
            if (adapter.getAdType() == adType && sameId(adapter, networkUnitId)) {
                // Removing inside the for-each works only because the method returns at once,
                // before the iterator would step over the changed list.
                remove(adapter);
                return adapter;
            }
        }
        return null;
    }

    public DGAdAdapter top(DGAdType adType) {
        return first(adType, null);
    }

    public boolean has(DGAdType adType) {
        return top(adType) != null;
    }

    public boolean has(DGAdType adType, final String sdkId) {
        return first(adType, new Filter() {
            public boolean accept(DGAdAdapter adapter) { return sameId(adapter, sdkId); }
        }) != null;
    }

    public boolean has(DGAdType adType, boolean isSubs) {
        return !get(adType, isSubs).isEmpty();
    }

    public boolean has(DGAdType adType, long platformMask, int gradeMask) {
        return first(adType, platforms(platformMask, gradeMask)) != null;
    }

    public boolean hasGrades(DGAdType adType, long gradeMask) {
        return first(adType, grades(gradeMask)) != null;
    }

    public boolean hasPlatforms(DGAdType adType, long platformMask) {
        return first(adType, platforms(platformMask)) != null;
    }

    public ArrayList<DGAdAdapter> get(DGAdType adType, final boolean isSubs) {
        return all(adType, new Filter() {
            public boolean accept(DGAdAdapter adapter) { return adapter.isSubs() == isSubs; }
        });
    }

    /**
     * The single platform's value is used as the mask, still combined with the grade mask.
     */
    public DGAdAdapter get(DGAdType adType, DGAdPlatform platform, int gradeMask) {
        return first(adType, platforms(platform.getValue(), gradeMask));
    }

    public ArrayList<DGAdAdapter> getGrades(DGAdType adType, int gradeMask) {
        return all(adType, grades(gradeMask));
    }

    public ArrayList<DGAdAdapter> getPlatforms(DGAdType adType, long platformMask) {
        return all(adType, platforms(platformMask));
    }

    public int count(DGAdType adType) {
        return all(adType, null).size();
    }

    public int count(DGAdType adType, int gradeMask) {
        return getGrades(adType, gradeMask).size();
    }

    public int count(DGAdType adType, long platformMask) {
        return getPlatforms(adType, platformMask).size();
    }

    /**
     * Removes and invalidates the adapter; false when it was not cached.
     */
    public boolean invalidate(DGAdAdapter adapter) {
        // contains and remove use equals, so an adapter that is not in the list is neither removed
        // nor invalidated.
        if (!mAdapters.contains(adapter)) {
            return false;
        }
        remove(adapter);
        adapter.invalidate();
        return true;
    }

    /**
     * Removes and invalidates every cached ad of that network unit.
     */
    public void invalidate(DGAdType adType, String sdkId) {
        // Iterates a copy made by all, so invalidate removing entries from mAdapters does not
        // disturb this loop.
        Iterator<DGAdAdapter> it = all(adType, null).iterator();
        while (it.hasNext()) {
            DGAdAdapter adapter = it.next();
            if (sameId(adapter, sdkId)) {
                invalidate(adapter);
            }
        }
    }

    private void remove(DGAdAdapter adapter) {
        // Every removal goes through here, so the listener is told each time.
        mAdapters.remove(adapter);
        if (mListener != null) {
            mListener.onCacheDidRemove(this, adapter);
        }
    }

    private static boolean sameId(DGAdAdapter adapter, String sdkId) {
        // A null id never matches, even an adapter whose own unit id is null.
        return sdkId != null && sdkId.equals(adapter.getNetworkUnitId());
    }

    private static Filter grades(final long gradeMask) {
        return new Filter() {
            // Bit test: a grade value of 2 passes mask 3 (2 & 3 = 2) but not mask 4 (2 & 4 = 0).
            public boolean accept(DGAdAdapter adapter) { return (adapter.getGrade().getValue() & gradeMask) != 0; }
        };
    }

    private static Filter platforms(final long platformMask) {
        return new Filter() {
            public boolean accept(DGAdAdapter adapter) { return (adapter.getPlatform().getValue() & platformMask) != 0; }
        };
    }

    private static Filter platforms(final long platformMask, final int gradeMask) {
        return new Filter() {
            public boolean accept(DGAdAdapter adapter) {
                return platforms(platformMask).accept(adapter) && grades(gradeMask).accept(adapter);
            }
        };
    }

    private DGAdAdapter first(DGAdType adType, Filter filter) {
        for (DGAdAdapter adapter : mAdapters) {
            // A null filter matches on ad type alone, and the first hit is the best-ranked one.
            if (adapter.getAdType() == adType && (filter == null || filter.accept(adapter))) {
                return adapter;
            }
        }
        return null;
    }

    private ArrayList<DGAdAdapter> all(DGAdType adType, Filter filter) {
        // A new list in ranked order, so callers can change it without touching the cache.
        ArrayList<DGAdAdapter> result = new ArrayList<>();
        for (DGAdAdapter adapter : mAdapters) {
            if (adapter.getAdType() == adType && (filter == null || filter.accept(adapter))) {
                result.add(adapter);
            }
        }
        return result;
    }
}
