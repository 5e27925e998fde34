/*
 * Queues ad load requests and releases them one at a time on a repeating schedule tick, then
 * tracks each sent request until it loads, fails, times out or is discarded. addRequest puts
 * requests on a waiting list. Each tick asks the request's listener whether to send, skip or
 * discard it, and moves at most one request onto the in-flight list. The number of in-flight
 * requests is capped at twice the number of registered placements. A sent request may get a
 * timeout timer and then a discard timer, held in two maps keyed by request, and the load, fail,
 * cancel and timer paths clear them. getInstance and getBannerInstance each return their own
 * lazily created manager with separate queues.
 */
package com.ixnotia.admediation;

import com.ixnotia.admediation.common.DGAdAssert;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdTimer;
import com.ixnotia.admediation.common.DGAdTimerGroup;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.type.DGAdCacheStrategy;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DGAdRequestMgr {
    private static DGAdRequestMgr mInstance;
    private static DGAdRequestMgr mBannerInstance;
    private static long dReq = 0, dSchedual = 0;

    /**
     * Set by launch; until then pause and resume return without doing anything.
     */
    private boolean mRunning = false;
    /**
     * Set on the first real schedule start. It decides whether resume restarts the schedule
     * directly or goes through launch again, and it limits the immediate first tick to that first
     * start.
     */
    private boolean mLaunched = false;
    /**
     * -1 means no slot is held in DGAdTimerGroup; startSchedule returns early while a slot is
     * held, so each manager takes at most one.
     */
    private int mTimerIndex = -1;
    private long mLaunchDelay = 0;// ms
    /**
     * Only read when the schedule timer is created, so a new value applies after the next stop and
     * start.
     */
    private long mScheduleInterval = 1500;// Ms
    private DGAdTimer mScheduleTimer = null;
    /**
     * Non-null while a delayed start is posted; used both to avoid posting twice and to cancel the
     * pending call.
     */
    private Runnable mLaunchRunnable = null;
    private Runnable mScheduleRunnable = null;
    private ArrayList<DGAdRequest> mWaitings = new ArrayList<>();// 等待队列
    private ArrayList<DGAdRequest> mRequestings = new ArrayList<>();// 请求队列
    private ArrayList<String> mPlacements = new ArrayList<>();
    /**
     * Timeout timers, and below them discard timers, for in-flight requests; clearRequestTimer
     * removes a request from both maps.
     */
    private Map<DGAdRequest, DGAdTimer> mTimers = new HashMap<>();
    private Map<DGAdRequest, DGAdTimer> mDiscardTimers = new HashMap<>();

    /**
     * Synchronized on the class, so concurrent first calls still create a single instance.
     */
    synchronized public static DGAdRequestMgr getInstance() {
        if (mInstance == null) {
            mInstance = new DGAdRequestMgr();
        }
        return mInstance;
    }

    synchronized public static DGAdRequestMgr getBannerInstance() {
        if (mBannerInstance == null) {
            mBannerInstance = new DGAdRequestMgr();
        }
        return mBannerInstance;
    }

    /**
     * Only cancels work; the instance stays as the singleton and can be launched again.
     */
    public void destroy() {
        cancelAll();
    }

    public int getRequests() {
        return mRequestings.size();
    }

    public int getPendings() {
        return mWaitings.size();
    }

    /**
     * Returns the internal list itself, so changes made through it alter the in-flight cap used by
     * onSchedule.
     */
    public List<String> getPlacements() {
        return mPlacements;
    }

    // Get
    public long getLaunchDelay() {
        return mLaunchDelay;
    }

    // Set
    public void setLaunchDelay(long ms) {
        mLaunchDelay = ms;
    }

    public long getScheduleInterval() {
        return mScheduleInterval;
    }

    public void setScheduleInterval(long ms) {
        // Intervals below 150 ms are rejected with an error log and the old interval is kept.
        if (ms < 150) {
            DGAdLog.e("setScheduleInterval: %d < 150", ms);
            return;
        }

        if (mScheduleInterval == ms) {
            return;
        }

        mScheduleInterval = ms;
    }

    /**
     * A placement id that is already present is not added twice; instead checkState(false) is
     * raised. The placement count sets the in-flight cap, e.g. 3 placements allow 6 requests.
     */
    public void addPlacemnt(String placementId) {
        if (mPlacements.contains(placementId) == false) {
            mPlacements.add(placementId);
        } else {
            DGAdAssert.checkState(false, "addPlacemnt:" + placementId);
        }
    }

    public void removePlacemnt(String placementId) {
        mPlacements.remove(placementId);
    }

    /**
     * No duplicate check; the request waits until a schedule tick sends it.
     */
    public void addRequest(DGAdRequest request) {
        mWaitings.add(request);
    }

    /**
     * Matches are collected first and cancelled afterwards, because cancelRequest removes from
     * mWaitings and doing that inside the for-each would throw ConcurrentModificationException.
     */
    public void removePending(DGAdRequest.Listener listener) {
        // cancel all waiting requests of this listener
        ArrayList<DGAdRequest> reqs = new ArrayList<>();
        for (DGAdRequest r : mWaitings) {
            if (r.getListener() == listener) {
                reqs.add(r);
            }
        }

        for (DGAdRequest r : reqs) {
            cancelRequest(r);
        }
    }

    /**
     * Only waiting requests of the given platform with a strictly lower price are cancelled, e.g.
     * threshold 1.5 removes a 1.0 request but keeps a 1.5 one.
     */
    public void removePending(DGAdPlatform platform, double price) {
        ArrayList<DGAdRequest> discards = new ArrayList<>();
        for (DGAdRequest r : mWaitings) {
            DGAdAdapter adapter = r.getAdapter();
            if (adapter.getPlatform() == platform) {
                if (adapter.getPrice() < price) {
                    discards.add(r);
                    DGAdLog.d("DGAdTag %s %s 价格 %f < %f, 从等待队列中移除",
                            adapter.getAdType(), adapter.getPlatformId(), adapter.getPrice(), price);
                }
            }
        }

        // 移除
        for (DGAdRequest d : discards) {
            cancelRequest(d);
        }
    }

    /**
     * The in-flight list is searched first. Each removal inside a for-each is followed at once by
     * return, so the iterator is never advanced after the change. A request in neither list is
     * ignored.
     */
    public void cancelRequest(DGAdRequest request) {
        for (DGAdRequest r : mRequestings) {
            if (r == request) {
                clearRequestTimer(r);
                mRequestings.remove(r);
                r.invalidate();
                return;
            }
        }

        for (DGAdRequest r : mWaitings) {
            if (r == request) {
                clearRequestTimer(r);
                mWaitings.remove(r);
                r.invalidate();
                return;
            }
        }
    }

    /**
     * Unlike removePending, this also cancels requests that are already in flight.
     */
    public void cancelAllRequestByLisener(DGAdRequest.Listener listener) {
        ArrayList<DGAdRequest> reqs = new ArrayList<>();

        for (DGAdRequest r : mRequestings) {
            if (r.getListener() == listener) {
                reqs.add(r);
            }
        }

        for (DGAdRequest r : mWaitings) {
            if (r.getListener() == listener) {
                reqs.add(r);
            }
        }

        for (DGAdRequest r : reqs) {
            cancelRequest(r);
        }
    }

    /**
     * Stopping a pending launch and the schedule comes first so that no tick can run while the
     * queues are being cleared. Every timer and request is invalidated before the collections are
     * emptied.
     */
    public void cancelAll() {
        if (mLaunchRunnable != null) {
            DGAdUtils.cancelRunnable(mLaunchRunnable);
            mLaunchRunnable = null;
        }
        stopSchedule();

        for (DGAdTimer timer : mTimers.values()) {
            timer.invalidate();
        }

        for (DGAdTimer timer : mDiscardTimers.values()) {
            timer.invalidate();
        }

        // Requests are invalidated without any listener callback.
        for (DGAdRequest r : mRequestings) {
            r.invalidate();
        }

        for (DGAdRequest r : mWaitings) {
            r.invalidate();
        }

        mTimers.clear();
        mDiscardTimers.clear();
        mRequestings.clear();
        mWaitings.clear();
    }

    /**
     * reqId must not be null, since equals is called on it.
     */
    public boolean hasRequest(String reqId) {
        for (DGAdRequest r : mRequestings) {
            if (reqId.equals(r.getRequestId())) {
                return true;
            }
        }

        for (DGAdRequest r : mWaitings) {
            if (reqId.equals(r.getRequestId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only in-flight requests are checked; onSchedule uses this to keep one in-flight request per
     * ad type and platform.
     */
    public boolean hasRequestAd(DGAdType adType, DGAdPlatform platform) {
        for (DGAdRequest r : mRequestings) {
            if (r.getAdapter().getAdType() == adType
                    && r.getAdapter().getPlatform() == platform) {
                return true;
            }
        }

        return false;
    }

    /**
     * Logs an error and returns null when the adapter belongs to no queued request; the callers
     * then invalidate the adapter.
     */
    public DGAdRequest queryRequestByAdapter(DGAdAdapter adapter) {
        for (DGAdRequest r : mRequestings) {
            if (r.getAdapter() == adapter) {
                return r;
            }
        }

        for (DGAdRequest r : mWaitings) {
            if (r.getAdapter() == adapter) {
                return r;
            }
        }

        DGAdLog.e("queryRequestByAdapter:%s", adapter.getPlatformId());
        return null;
    }

    /**
     * When a listener exists, the loaded request is handed to it and not invalidated here. Without
     * a listener, nobody can use it, so it is invalidated.
     */
    public void onAdRequestLoaded(DGAdAdapter adapter) {
        DGAdLog.d("onAdRequestLoaded:%s", adapter.getPlatformId());
        DGAdRequest request = queryRequestByAdapter(adapter);
        if (request != null) {
            clearRequestTimer(request);
            mRequestings.remove(request);
            if (request.getListener() != null) {
                request.getListener().onRequestLoaded(request);
            } else {
                request.invalidate();
            }
        } else {
            adapter.invalidate();
        }
    }

    /**
     * Same flow as onAdRequestLoaded: clear timers, leave the in-flight list, then report to the
     * listener or invalidate.
     */
    public void onAdRequestFailed(DGAdAdapter adapter, DGAdErrorCode error) {
        DGAdLog.d("onAdRequestFailed:%s %s error:%s", adapter.getPlatformId(), adapter.getAdType(), error);
        DGAdRequest request = queryRequestByAdapter(adapter);
        if (request != null) {
            clearRequestTimer(request);
            mRequestings.remove(request);
            if (request.getListener() != null) {
                request.getListener().onRequestFailedToLoad(request, error);
            } else {
                request.invalidate();
            }
        } else {
            if (adapter != null) {
                adapter.invalidate();
            }
        }
    }

    // for schedule
    public void launch() {
        DGAdLog.d("launch %d", mLaunchDelay);

        mRunning = true;

        // With a positive delay, startSchedule is posted to the UI thread once; a second launch
        // while that post is pending does not post again.
        if (mLaunchDelay > 0) {
            if (mLaunchRunnable == null) {
                mLaunchRunnable = new Runnable() {

                    @Override
                    public void run() {
                        startSchedule();
                    }

                };
                DGAdUtils.runOnUIThread(mLaunchRunnable, mLaunchDelay);
            }
        } else {
            startSchedule();
        }
    }

    /**
     * Cancels any pending launch, stops the tick and releases the timer group slot, then pauses
     * each still-valid request timer.
     */
    public void pause() {
        if (mRunning == false) {
            return;
        }

        if (mLaunchRunnable != null) {
            DGAdUtils.cancelRunnable(mLaunchRunnable);
            mLaunchRunnable = null;
        }

        stopSchedule();

        for (DGAdTimer timer : mTimers.values()) {
            if (timer.isValid()) {
                timer.pause();
            }
        }

        for (DGAdTimer timer : mDiscardTimers.values()) {
            if (timer.isValid()) {
                timer.pause();
            }
        }
    }

    public void resume() {
        if (mRunning == false) {
            return;
        }

        // After the first start the schedule restarts without the launch delay; otherwise launch
        // runs again with its delay.
        if (mLaunched == true) {
            startSchedule();
        } else {
            launch();
        }

        for (DGAdTimer timer : mTimers.values()) {
            if (timer.isValid()) {
                timer.resume();
            }
        }

        for (DGAdTimer timer : mDiscardTimers.values()) {
            if (timer.isValid()) {
                timer.resume();
            }
        }
    }

    private void startSchedule() {
        // Clearing the runnable marks the delayed launch as done, so a later launch can post
        // again.
        mLaunchRunnable = null;

        if (-1 != mTimerIndex) {
            return;
        }

        mTimerIndex = DGAdTimerGroup.getInstance().addIndex();
        // The delay for this manager's slot in the shared DGAdTimerGroup is taken from the group;
        // a positive delay defers the timer start, otherwise it starts at once.
        long delayInMs = DGAdTimerGroup.getInstance().delayMsFromNowByIndex(mTimerIndex);
        DGAdLog.d("delayMsFromNowByIndex:%d => %d", mTimerIndex, delayInMs);
        if (delayInMs > 0) {
            if (mScheduleRunnable == null) {
                mScheduleRunnable = new Runnable() {
                    public void run() {
                        _startSchedule();
                    }
                };

                DGAdUtils.runOnUIThread(mScheduleRunnable, delayInMs);
            }
        } else {
            _startSchedule();
        }
    }

    private void _startSchedule() {
        if (mScheduleTimer == null) {
            DGAdLog.d("startSchedule: %d", mScheduleInterval);

            mScheduleTimer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                @Override
                public void run(DGAdTimer timer) {
                    onSchedule(timer);
                }
            }, mScheduleInterval, true);
            // Starts the repeating timer. On the very first start a tick also runs immediately
            // instead of waiting one interval.
            mScheduleTimer.scheduleNow();

            if (mLaunched == false) {
                mLaunched = true;
                onSchedule(mScheduleTimer);
            }
        } else {
            DGAdLog.d("schedule has already started!");
        }
    }

    private void onSchedule(DGAdTimer timer) {
        // Cap is twice the placement count, e.g. 2 placements allow 4 in-flight requests. With no
        // placements the cap is 0 and nothing is ever sent.
        int DGAD_MAX_REQUEST = mPlacements.size() * 2;
        if (mRequestings.size() >= DGAD_MAX_REQUEST) {
            DGAdLog.d("DGAdRequestMgr reqs:paused as %d >= %d", mRequestings.size(), DGAD_MAX_REQUEST);
            return;
        }

        int waitingCount = mWaitings.size();
        // waitingCount and i are both decremented after a removal so the next element, which shifts into
        // index i, is still visited. Discarded requests are removed and the loop keeps going, but
        // the first request that is actually sent ends the tick.
        for (int i = 0; i < waitingCount; ++i) {
            DGAdRequest request = mWaitings.get(i);
            // Under the Min strategy every platform, and otherwise every platform except Admob and
            // Facebook, is limited to one in-flight request per ad type. A skipped request stays
            // waiting for a later tick.
            if ((DGAdCacheStrategy.Min == DGAdConfig.getInstance().getStrategy() ||
                    (request.getAdapter().getPlatform() != DGAdPlatform.Admob
                            && request.getAdapter().getPlatform() != DGAdPlatform.Facebook))
                    && hasRequestAd(request.getAdapter().getAdType(), request.getAdapter().getPlatform())) {
                DGAdLog.d("1 skip req:%s adtype=%s", request.getAdapter().getPlatformId(), request.getAdapter().getAdType());
                continue;
            }

            // Without a listener the request is always sent.
            DGAdRequest.Code code = DGAdRequest.Code.Send;
            if (request.getListener() != null) {
                code = request.getListener().onRequestWillSent(request);
            }

            if (DGAdRequest.Code.Skip == code) {
                DGAdLog.d("2 skip req:%s adtype=%s", request.getAdapter().getPlatformId(), request.getAdapter().getAdType());
            } else {
                // Example: waiting [A, B, C] with A discarded; A is removed, i becomes 0 and
                // waitingCount 2, and the loop's ++i makes the next check at index 0, which is now
                // B.
                mWaitings.remove(i);
                --i;
                --waitingCount;

                if (DGAdRequest.Code.Discard != code) {
                    sendAdRequest(request);
                    break;
                } else {
                    DGAdLog.d("discard req:%s %s", request.getAdapter().getPlatformId(), request.getAdapter().getAdType());
                    request.invalidate();
                }
            }
        }
    }

    private void stopSchedule() {
        // The posted start is cancelled and the group slot released before the timer, so a pending
        // runnable cannot restart the schedule afterwards.
        if (mScheduleRunnable != null) {
            DGAdUtils.cancelRunnable(mScheduleRunnable);
            mScheduleRunnable = null;
        }

        if (mTimerIndex != -1) {
            DGAdTimerGroup.getInstance().removeIndex(mTimerIndex);
            mTimerIndex = -1;
        }

        _stopSchedule();
    }

    private void _stopSchedule() {
        if (mScheduleTimer != null) {
            mScheduleTimer.invalidate();
            mScheduleTimer = null;
        }
    }

    private void sendAdRequest(DGAdRequest request) {
        DGAdLog.d("DGAdRequestMgr sendAdRequest:adType=%s %s", request.getAdapter().getAdType(), request.getAdapter().getPlatformId());
        DGAdLog.d("AdTag %s %s 发送请求!", request.getAdapter().getAdType(), request.getAdapter().getPlatformId());

        // Added to the in-flight list before loadAd, so a load or fail callback fired during
        // loadAd can still find it through queryRequestByAdapter.
        mRequestings.add(request);

        // A timeout timer takes precedence. A discard timer is started here only when there is no
        // timeout; otherwise onTimeout starts it for the remaining time.
        if (request.getTimeout() > 0) {
            DGAdTimer timer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                @Override
                public void run(DGAdTimer timer) {
                    onTimeout(timer);
                }
            }, request.getTimeout(), false, request);
            mTimers.put(request, timer);
            timer.scheduleNow();

        } else if (request.getDiscardTimeout() > 0) {
            DGAdTimer timer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                @Override
                public void run(DGAdTimer timer) {
                    onDiscardTimeout(timer);
                }
            }, request.getDiscardTimeout(), false, request);
            mDiscardTimers.put(request, timer);
            timer.scheduleNow();
        }

        request.loadAd();
    }

    /**
     * Example: timeout 5000 and discard 8000 ms give a 3000 ms discard timer, so the request stays
     * in flight and a late load is still delivered. With discard 4000 the interval is -1000 and
     * the request is discarded at once.
     */
    private void onTimeout(DGAdTimer timer) {
        DGAdRequest request = (DGAdRequest) timer.getUserInfo();
        DGAdLog.d("%s onTimeout:%s", request.getAdapter().getAdType(), request.getAdapter().getPlatformId());
        mTimers.remove(request);
        timer.invalidate();

        if (request.getListener() != null) {
            request.getListener().onRequestTimeout(request);
        }

        // With no adapter the request only leaves the in-flight list; it is not invalidated and no
        // discard is reported.
        if (request.getAdapter() == null) {
            mRequestings.remove(request);
        } else {
            long discardInterval = request.getDiscardTimeout() - request.getTimeout();
            if (discardInterval > 0) {
                DGAdTimer discardTimer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                    @Override
                    public void run(DGAdTimer timer) {
                        onDiscardTimeout(timer);
                    }
                }, discardInterval, false, request);

                mDiscardTimers.put(request, discardTimer);
                discardTimer.scheduleNow();
            } else {
                mRequestings.remove(request);

                if (request.getListener() != null) {
                    request.getListener().onRequestDiscard(request);
                }

                request.invalidate();
            }
        }
    }

    /**
     * Ends a request that never loaded in time: it leaves the in-flight list, the listener is told
     * it was discarded, and it is then invalidated.
     */
    private void onDiscardTimeout(DGAdTimer timer) {
        DGAdRequest request = (DGAdRequest) timer.getUserInfo();
        DGAdLog.d("%s onDiscardTimeout:%s", request.getAdapter().getAdType(), request.getAdapter().getPlatformId());
        mDiscardTimers.remove(request);
        timer.invalidate();
        mRequestings.remove(request);

        if (request.getListener() != null) {
            request.getListener().onRequestDiscard(request);
        }

        request.invalidate();
    }

    // private
    private void clearRequestTimer(DGAdRequest request) {
        if (mTimers.containsKey(request)) {
            mTimers.get(request).invalidate();
            mTimers.remove(request);
        }

        if (mDiscardTimers.containsKey(request)) {
            mDiscardTimers.get(request).invalidate();
            mDiscardTimers.remove(request);
        }

    }
}
