/*
 * Checks DGAdTimer on a Robolectric main looper whose clock the test moves by hand. It covers a
 * repeating 1000 ms timer, a pause and resume in the middle of an interval, and a one-shot timer
 * that reports itself invalid after it fires.
 */
package com.ixnotia.admediation.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DGAdTimerTest {
    /**
     * Runs the main looper's tasks that fall due within the next ms milliseconds of simulated
     * time, so pass(0) runs only what is already due.
     */
    private static void pass(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void firesAfterItsIntervalRepeatsAndResumesWithTheTimeLeft() {
        AtomicInteger fired = new AtomicInteger();
        DGAdTimer timer = new DGAdTimer(t -> fired.incrementAndGet(), 1000, true);
        timer.scheduleNow();
        pass(0);
        assertEquals("never inside scheduleNow", 0, fired.get());
        pass(999);
        assertEquals(0, fired.get());
        pass(1);
        assertEquals(1, fired.get());
        pass(1000);
        assertEquals("repeats", 2, fired.get());

        // The pause comes 400 ms into the third interval, so resume must fire after the 600 ms
        // still owed, not after a fresh 1000.
        pass(400);
        timer.pause();
        pass(5000);
        assertEquals("paused", 2, fired.get());
        timer.resume();
        pass(599);
        assertEquals(2, fired.get());
        pass(1);
        assertEquals("resumed with the 600 ms left", 3, fired.get());
        timer.invalidate();

        AtomicInteger once = new AtomicInteger();
        DGAdTimer oneShot = new DGAdTimer(t -> once.incrementAndGet(), 500, false);
        oneShot.scheduleNow();
        pass(2000);
        assertEquals(1, once.get());
        assertFalse(oneShot.isValid());
    }
}
