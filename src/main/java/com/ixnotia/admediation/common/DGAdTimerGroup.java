package com.ixnotia.admediation.common;

import java.util.TreeSet;

/**
 * Staggers repeating schedulers: each takes the lowest free index, and an index starts its ticks
 * that many steps after the first.
 */
public class DGAdTimerGroup {
    private static final long STEP_MS = 100;
    private static DGAdTimerGroup sInstance;

    private final TreeSet<Integer> mIndexes = new TreeSet<>();

    public static synchronized DGAdTimerGroup getInstance() {
        if (sInstance == null) {
            sInstance = new DGAdTimerGroup();
        }
        return sInstance;
    }

    public synchronized int addIndex() {
        int index = 0;
        // Takes the lowest free index, so freed ones are reused: with 0, 1 and 2 taken and 1
        // removed, the next call gets 1.
        while (mIndexes.contains(index)) {
            index++;
        }
        mIndexes.add(index);
        return index;
    }

    public synchronized void removeIndex(int index) {
        mIndexes.remove(index);
    }

    public long delayMsFromNowByIndex(int index) {
        // Index 3 starts 300 ms after index 0; a negative index gets no delay.
        return Math.max(0, index) * STEP_MS;
    }
}
