/*
 * All timers post to one main-looper Handler, each through its own mFire runnable. mFireAt records
 * when the pending post is due, and pause turns it into mRemaining for resume to post again. Fires
 * that arrive while the timer is invalid or paused are ignored.
 */
package com.ixnotia.admediation.common;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A timer on the UI thread. scheduleNow starts the countdown: the runnable fires after the
 * interval (never inside scheduleNow), and again every interval when it repeats. A paused timer
 * resumes with the time that was left. A one-shot timer is no longer valid once it has fired.
 */
public class DGAdTimer {
    public interface TimerRunnable {
        void run(DGAdTimer timer);
    }

    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    private final TimerRunnable mRunnable;
    private final long mInterval;
    private final boolean mRepeats;
    private final Object mUserInfo;
    /**
     * One runnable per instance, so removeCallbacks(mFire) on the shared handler cancels only this
     * timer's post.
     */
    private final Runnable mFire = new Runnable() {
        @Override
        public void run() {
            fire();
        }
    };

    private boolean mValid = true;
    private boolean mPaused = false;
    private long mFireAt;
    private long mRemaining;

    public DGAdTimer(TimerRunnable runnable, long intervalMs, boolean repeats) {
        this(runnable, intervalMs, repeats, null);
    }

    public DGAdTimer(TimerRunnable runnable, long intervalMs, boolean repeats, Object userInfo) {
        mRunnable = runnable;
        // A negative interval is clamped to 0, which fires on the next loop pass.
        mInterval = Math.max(0, intervalMs);
        mRepeats = repeats;
        mUserInfo = userInfo;
    }

    public void scheduleNow() {
        mValid = true;
        mPaused = false;
        // This also revalidates a timer that was invalidated or had already fired once.
        post(mInterval);
    }

    public void pause() {
        if (!mValid || mPaused) {
            return;
        }
        sHandler.removeCallbacks(mFire);
        // Example: interval 1000 posted at uptime 5000 gives mFireAt 6000; pausing at 5600 leaves
        // 400, which resume posts. If the timer is overdue, 0 is kept.
        mRemaining = Math.max(0, mFireAt - SystemClock.uptimeMillis());
        mPaused = true;
    }

    public void resume() {
        if (!mValid || !mPaused) {
            return;
        }
        mPaused = false;
        post(mRemaining);
    }

    public void invalidate() {
        mValid = false;
        mPaused = false;
        sHandler.removeCallbacks(mFire);
    }

    public boolean isValid() {
        return mValid;
    }

    public boolean isPaused() {
        return mPaused;
    }

    public Object getUserInfo() {
        return mUserInfo;
    }

    private void post(long delayMs) {
        // Removing first keeps at most one post of mFire pending.
        sHandler.removeCallbacks(mFire);
        mFireAt = SystemClock.uptimeMillis() + delayMs;
        sHandler.postDelayed(mFire, delayMs);
    }

    private void fire() {
        if (!mValid || mPaused) {
            return;
        }
        // The next tick is posted before the runnable runs, so a pause or invalidate inside the
        // runnable cancels it; a one-shot timer already reports isValid() false inside its
        // runnable.
        if (mRepeats) {
            post(mInterval);
        } else {
            mValid = false;
        }
        if (mRunnable != null) {
            mRunnable.run(this);
        }
    }
}
