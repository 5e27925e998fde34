/*
 * Keeps ad caching going for one placement by walking a flat list of platform names gathered from
 * all of the placement's strategies, queuing at most one load request per scheduling tick through
 * the request manager, until the number of cached ads reaches a saturation limit. launch starts
 * the cycle, after an optional start delay. onSchedule runs each tick, and cacheNext picks the
 * next platform and sets the delay for the following tick. onAdapterCached and onCacheRemove
 * adjust the cached count and the scan bound mTail. The request callbacks decide at send time
 * whether a queued request is sent, skipped or discarded, and push loaded adapters into the shared
 * cache database.
 */
package com.ixnotia.admediation;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdTimer;
import com.ixnotia.admediation.type.DGAdCacheGroupGrade;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdPlatform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as both the group and the listener of every request it builds, so all request outcomes come
 * back to this object.
 */
public class DGAdXCacheGroup implements IAdGroup, DGAdRequest.Listener {
    private DGAdPlacementData   mData;
    private DGAdRequestMgr      mRequestMgr;
    private IAdGroup.Listener   mListener;
    /**
     * First strategy of the placement; its intervals and delay multiple drive all timing, while
     * grade and frozen settings per platform come from getStrategy.
     */
    private DGAdStrategy        mStrategy;
    /**
     * Platform names from all strategies in strategy order; duplicates are kept, so a platform
     * listed twice is tried twice per round.
     */
    private String[]            mPlatforms;

    /**
     * Delay for the next schedule tick; set in launch and recomputed by every cacheNext.
     */
    private long                mDelay = 0;
    private boolean             mRunning = false;
    /**
     * Next position in mPlatforms to try; reset to 0 when a round ends or the cache contents
     * change.
     */
    private int                 mIndex = 0;
    /**
     * Exclusive end of the scan: platforms at or after the first cached one are not requested, so
     * only entries ranked ahead of what is already cached get tried.
     */
    private int                 mTail = 0;
    /**
     * Ads from this group currently cached, counted up in onAdapterCached and down in
     * onCacheRemove.
     */
    private int                 mCount = 0;
    private final int           mSaturation;

    private DGAdTimer mScheduleTimer = null;
    private DGAdTimer mLaunchTimer = null;

    public DGAdXCacheGroup(DGAdPlacementData data, DGAdRequestMgr requestMgr, IAdGroup.Listener listener) {
        mData               = data;
        mRequestMgr         = requestMgr;
        mListener           = listener;
        DGAdStrategy[] strategies = data.getStrategies();
        mStrategy           = strategies[0];

        List<String> platforms = new ArrayList<>();
        for (DGAdStrategy strategy : strategies) {
            platforms.addAll(Arrays.asList(strategy.getPlatforms()));
        }
        mPlatforms          = new String[platforms.size()];
        platforms.toArray(mPlatforms);
        mTail               = mPlatforms.length;

        // Distinct platform objects, so two names mapping to the same platform count once toward
        // the saturation cap.
        List<DGAdPlatform> adPlatforms = new ArrayList<>();
        for (String platform : platforms) {
            DGAdPlatform plat = DGAdConfig.getAdPlatform(platform);
            if (!adPlatforms.contains(plat)) {
                adPlatforms.add(plat);
            }
        }
        // Remote ad_subs_max (default 2) bounded by the distinct platform count; e.g. 3 distinct
        // platforms with ad_subs_max 5 gives 3, with the default gives 2.
        mSaturation = Math.min(DGAdRemoteConfig.getInstance().getIntForKey("ad_subs_max", 2), adPlatforms.size());
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    /**
     * True as soon as any listed platform's sdk id has an entry for this ad type in the cache
     * database.
     */
    @Override
    public boolean hasCached() {
        for (String plat : mPlatforms) {
            String sdkId = mData.getSdkId(plat);
            if (DGAdCacheDataBase.getInstance().has(mData.getAdType(), sdkId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void launch() {
        // A second launch while running is ignored, so timers are never doubled.
        if (mRunning) return;
        mRunning = true;
        // Initial tick delay is the request interval; cacheNext overwrites it after each tick.
        mDelay = mStrategy.getRequestInterval();

        if (mStrategy.getStartInterval() > 0) {
            // 如果LaunchDelay > 0，则启动LaunchTimer，同时关联RequestTimer为null，不能启动ScheduleTimer
            if (mLaunchTimer == null) {
                DGAdLog.d("DGAdXCacheGroup launch delay:%d %s", mStrategy.getStartInterval(), mStrategy.getGrade());
                mLaunchTimer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                    @Override
                    public void run(DGAdTimer t) {
                        // Clearing the field before onSchedule lets a later resume fall through to
                        // startSchedule instead of resuming a finished timer.
                        mLaunchTimer = null;
                        onSchedule(null);
                    }
                },
                mStrategy.getStartInterval(),
                false);
                mLaunchTimer.scheduleNow();
            }
        } else {
            // Without a start delay the first tick runs synchronously inside launch.
            onSchedule(null);
        }
    }

    /**
     * Does nothing while a schedule timer exists, so at most one tick is pending; the new timer
     * uses whatever mDelay cacheNext left.
     */
    private void startSchedule() {
        if (mScheduleTimer == null) {
            DGAdLog.d("DGAdXCacheGroup startSchedual with delay:%d", mDelay);
            mScheduleTimer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                @Override
                public void run(DGAdTimer t) {
                    onSchedule(t);
                }
            },
            mDelay,
            false);
            mScheduleTimer.scheduleNow();
        }
    }

    /**
     * One tick: drop the current timer, try to queue one request, then arm the next tick. When
     * saturated or stopped nothing is rearmed, so ticking restarts only through onCacheRemove or
     * resume.
     */
    private void onSchedule(DGAdTimer t) {
        // stop

        stopSchedule();

        // 重新确认是否最大接水量已满
        if (shouldCache()) {
            // cacheNext must run before startSchedule because it sets the mDelay the new timer
            // uses.
            cacheNext();
            startSchedule();
        } else {
            // 最大接水量已满，结束
            DGAdLog.d("DGAdXCacheGroup 已饱和，不填充!");
        }
    }

    private void stopSchedule() {
        if (mScheduleTimer != null) {
            mScheduleTimer.invalidate();
            mScheduleTimer = null;
        }
    }

    private boolean shouldCache() {
        return mRunning && (mCount < mSaturation);
    }

    /**
     * Per-platform check, applied both when a request is built and again just before it is sent.
     */
    private boolean shouldCache(String platform) {

        // (1) 频率控制
        DGAdStrategy strategy = getStrategy(platform);
        if (isPaused(strategy)) return false;


        // (2) 广告单元正在使用中
        String adId = mData.getSdkId(platform);
        if (DGAdAdapter.isIdInUse(adId)) return false;


        // (3) 去重
        DGAdPlatform dgPlat = DGAdConfig.getAdPlatform(platform);
        // A platform that already has any cached ad of this ad type in the database is skipped.
        if (DGAdCacheDataBase.getInstance().hasPlatforms(mData.getAdType(), dgPlat.getValue())) {
            return false;
        }

        return true;
    }

    /**
     * Lower grades yield to higher ones: a Middle strategy waits while any High ad, or a Middle ad
     * from Admob or Facebook, of this ad type is cached; a Low strategy waits while any High or
     * Middle ad is cached; High is never paused.
     */
    private boolean isPaused(DGAdStrategy strategy) {
        DGAdCacheDataBase db = DGAdCacheDataBase.getInstance();
        if (strategy.getGrade() == DGAdCacheGroupGrade.Middle) {
            // 有高级接水，暂停
            if (db.hasGrades(mData.getAdType(), DGAdCacheGroupGrade.High.getValue())) {
                DGAdLog.d("DGAdXCacheGroup isPaused:%s, Middle, ALL-High, subs", mData.getAdType());
                return true;
            }
            // 有Adsense-中级接水，暂停
            if (db.has(mData.getAdType(), DGAdPlatform.Admob.getValue(), DGAdCacheGroupGrade.Middle.getValue())) {
                DGAdLog.d("DGAdXCacheGroup isPaused:%s, Middle, Adsense-Middle, subs", mData.getAdType());
                return true;
            }
            // 有Facebook-中级接水，暂停
            if (db.has(mData.getAdType(), DGAdPlatform.Facebook.getValue(), DGAdCacheGroupGrade.Middle.getValue())) {
                DGAdLog.d("DGAdXCacheGroup isPaused:%s, Middle, Facebook-Middle, subs", mData.getAdType());
                return true;
            }
            return false;
        } else if (strategy.getGrade() == DGAdCacheGroupGrade.Low) {
            // 有高级和中级接水，暂停
            if (db.hasGrades(mData.getAdType(), DGAdCacheGroupGrade.High.getValue() |
                    DGAdCacheGroupGrade.Middle.getValue())) {
                DGAdLog.d("DGAdXCacheGroup isPaused:%s, High+Middle, subs", mData.getAdType());
                return true;
            }
        }
        return false;
    }

    private boolean isOnRequest(String platformId) {
        String sdkId = mData.getSdkId(platformId);
        return mRequestMgr.hasRequest(sdkId);
    }

    private boolean isOnCache(String platformId) {
        String sdkId = mData.getSdkId(platformId);
        return DGAdCacheDataBase.getInstance().has(mData.getAdType(), sdkId);
    }

    /**
     * Moves mIndex past platforms already in flight or refused by cachePlatform until one request
     * is queued, then chooses the next delay.
     */
    private void cacheNext() {
        // 依次尝试平台，跳过正在请求中的，直到某个平台成功发起请求
        while (mIndex < mTail) {
            String platform = mPlatforms[mIndex++];
            if (!isOnRequest(platform) && cachePlatform(platform)) {
                // 成功发起了接水请求
                break;
            }
        }
        // Queuing a request for the last platform before mTail also ends the round, so the round
        // interval follows it and the scan restarts at 0.
        if (mIndex < mTail) {
            // 倍数间隔: Delay = RequestInterval * DelayMultiple / 1000
            if ((mStrategy.getDelayMultiple() > 1000) && hasCached()) {
                // The multiple is per mille: interval 10000 with multiple 1500 gives 15000; a
                // multiple of 1000 or less never stretches the delay.
                mDelay = (mStrategy.getRequestInterval() * mStrategy.getDelayMultiple()) / 1000;
                DGAdLog.d("DGAdXCacheGroup cacheNext delay: %s %d x %d -> %d", mData.getAdType(), mStrategy.getRequestInterval(), mStrategy.getDelayMultiple(), mDelay);

            } else {
                mDelay = mStrategy.getRequestInterval();
            }
        } else {
            mIndex = 0;
            mDelay = mStrategy.getRoundInterval();
        }
    }

    /**
     * Returns the first strategy whose platform list contains the name, or null when none does.
     */
    private DGAdStrategy getStrategy(String platform) {
        DGAdStrategy[] strategies = mData.getStrategies();
        for (DGAdStrategy strategy : strategies) {
            String[] platforms = strategy.getPlatforms();
            for (String p : platforms) {
                if (p.equals(platform)) {
                    return strategy;
                }
            }
        }
        return null;
    }

    /**
     * Builds a request only when the platform checks pass and the listener supplies an adapter;
     * the adapter is configured from the placement and that platform's own strategy, and the sdk
     * id becomes the request id. Returns false when refused, so cacheNext moves on.
     */
    private boolean cachePlatform(String platform) {
        boolean accepted = false;
        if (shouldCache(platform)) {
            DGAdLog.d("DGAdXCacheGroup cachePlatform:%s, ad=%s", platform, mData.getAdType());
            DGAdAdapter adapter = mListener.adapterForPlatform(platform);
            if (adapter != null) {
                DGAdStrategy strategy = getStrategy(platform);
                adapter.setIsSubs(mData.isSubs());
                adapter.setFloorEcpm(mData.getPrice(platform));
                adapter.setGrade(strategy.getGrade());
                adapter.setFrozenMs(strategy.getFrozenMs());
                adapter.setFrozenReqNums(strategy.getFrozenReqNums());
                DGAdRequest req = DGAdRequest.build(adapter, this, 0, 20 * 1000);
                req.setRequestId(mData.getSdkId(platform));
                mRequestMgr.addRequest(req);
                accepted = true;
            }
            else {
                DGAdLog.e("adapterForPlatform %s is null!", platform);
            }
        }
        return accepted;
    }

    @Override
    public void pause() {
        // Keeps the launch timer for resume but discards the schedule timer; resume builds a new
        // one with the current mDelay.
        if (!mRunning) return;

        if (mLaunchTimer != null) {
            mLaunchTimer.pause();
        }

        stopSchedule();
    }

    @Override
    public void resume() {
        // A pending start delay is resumed rather than restarted; otherwise a fresh schedule timer
        // starts.
        if (!mRunning) return;

        if (mLaunchTimer != null) {
            mLaunchTimer.resume();
        }
        else {
            startSchedule();
        }
    }

    @Override
    public void stop() {
        // Cancels both timers and every request this group listens to; with mRunning false, launch
        // can start the cycle again.
        stopSchedule();
        if (mLaunchTimer != null) {
            mLaunchTimer.invalidate();
            mLaunchTimer = null;
        }
        mRunning = false;
        mRequestMgr.cancelAllRequestByLisener(this);
    }

    @Override
    public void invalidate() {
        // Stops first, then removes this group's platforms from the cache database and releases
        // the request manager.
        stop();
        drainCache();
        mRequestMgr    = null;
    }

    private void drainCache() {
        for (String plat : mPlatforms) {
            String sdkId = mData.getSdkId(plat);
            DGAdCacheDataBase.getInstance().invalidate(mData.getAdType(), sdkId);
        }
    }

    @Override
    public String[] getPlatforms() {
        return mPlatforms;
    }

    /**
     * Ignores adapters whose platform is not listed. Otherwise counts one more cached ad, restarts
     * the scan, drops this group's pending requests and shrinks mTail to the first occurrence of
     * that platform; e.g. [a, b, c] with b cached gives mTail 1, so only a is tried afterward.
     */
    public void onAdapterCached(DGAdAdapter adapter) {
        int idx = -1;
        for (int i=0; i<mPlatforms.length; i++) {
            if (mPlatforms[i].equals(adapter.getPlatformId())) {
                idx = i;
                break;
            }
        }
        if (idx < 0) return;

        mCount += 1;
        mIndex = 0;
        mRequestMgr.removePending(this);
        mTail = Math.min(mTail, idx);
    }

    public void onCacheRemove(DGAdAdapter adapter) {
        int idx = -1;
        for (int i=0; i<mPlatforms.length; i++) {
            if (mPlatforms[i].equals(adapter.getPlatformId())) {
                idx = i;
                break;
            }
        }
        if (idx < 0) return;

        if (mCount > 0) {
            mCount -= 1;
        }
        else {
            // A removal without a matching count is reported instead of letting mCount go
            // negative.
            DGAdSetting.recordException("DGAdXCacheGroup mCount <= 0");
        }
        mIndex = 0;
        mRequestMgr.removePending(this);

        // mTail is recomputed as the position of the first platform still cached, or the full
        // length when none is.
        mTail = mPlatforms.length;
        for (int i=0; i<mPlatforms.length; i++) {
            if (isOnCache(mPlatforms[i])) {
                mTail = i;
                break;
            }
        }

        // 判断是否启动调度
        if (shouldCache()) {
            // Restarts ticking that saturation may have ended; startSchedule is a no-op when a
            // timer is already pending.
            startSchedule();
        }
    }

    /**
     * Forwards to the listener, then stores the adapter in the cache database unless it was
     * invalidated meanwhile, in which case the request is released.
     */
    @Override
    public void onRequestLoaded(DGAdRequest request) {
        if (mListener != null) {
            mListener.onRequestLoaded(request);
        }
        if (!request.getAdapter().isInvalidated()) {
            DGAdCacheDataBase.getInstance().pushCache(request.getAdapter());
        }
        else {
            request.invalidate();
        }
    }

    /**
     * Failure is forwarded and the request released; the scan position is left untouched.
     */
    @Override
    public void onRequestFailedToLoad(DGAdRequest request, DGAdErrorCode code) {
        if (mListener != null) {
            mListener.onRequestFailedToLoad(request, code);
        }
        request.invalidate();
    }

    /**
     * Checked again when the request manager is about to send, since conditions may have changed
     * while the request was queued: saturation or stop discards it, platform limits skip it.
     */
    @Override
    public DGAdRequest.Code onRequestWillSent(DGAdRequest request) {
        // (1) 最大接水池判断
        if (!shouldCache()) {
            DGAdLog.d("DGAdXCacheGroup AdTag %s Discard:%s", mData.getAdType(), request.getAdapter().getPlatformId());
            return DGAdRequest.Code.Discard;
        }
        // (2) 策略限制判断
        if (!shouldCache(request.getAdapter().getPlatformId())) {
            DGAdLog.d("DGAdXCacheGroup AdTag %s Skip:%s", mData.getAdType(), request.getAdapter().getPlatformId());
            return DGAdRequest.Code.Skip;
        }
        // (3) 防404判断
        if (DGAdAdapter.getSdkFrozenMs(request.getAdapter().getNetworkUnitId()) > 0) {
            return DGAdRequest.Code.Skip;
        }
        return DGAdRequest.Code.Send;
    }

    @Override
    public void onRequestTimeout(DGAdRequest request) {
        DGAdLog.d("DGAdXCacheGroup AdTag %s 请求%s 1次超时后被移除", mData.getAdType(), request.getAdapter().getPlatformId());
        if (mListener != null) {
            mListener.onRequestFailedToLoad(request, DGAdErrorCode.NETWORK_TIMEOUT);
        }
        request.invalidate();
    }

    @Override
    public void onRequestDiscard(DGAdRequest request) {
        DGAdLog.d("DGAdXCacheGroup AdTag %s 请求%s 2次超时后被移除", mData.getAdType(), request.getAdapter().getPlatformId());
        if (mListener != null) {
            mListener.onRequestFailedToLoad(request, DGAdErrorCode.NETWORK_TIMEOUT);
        }
        request.invalidate();
    }
}
