/*
 * Keeps one ad type's platform list filled with cached ads by stepping through the platforms on a
 * timer. After launch (immediately or after the strategy's start delay), each onSchedule tick runs
 * cacheNext, which submits at most one request to the shared request manager, then re-arms the
 * schedule timer with the delay cacheNext chose. Request callbacks push loaded adapters into the
 * shared cache database and forward results to the listener, while onRequestWillSent re-checks the
 * caching rules just before sending. setPlacementData must be called before launch or any cache
 * query, because every sdk id lookup goes through mPlacementData.
 */
package com.ixnotia.admediation;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdTimer;
import com.ixnotia.admediation.type.DGAdCacheGroupGrade;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

public class DGAdCacheGroup implements IAdGroup, DGAdRequest.Listener {

    /**
     * Adds gating queries to the group callbacks: isPaused stops the whole group,
     * shouldCache(platform) is the final per-platform check, and shouldCacheAdpater can discard a
     * request at send time.
     */
    public interface Listener extends IAdGroup.Listener{
        boolean isPaused(DGAdCacheGroup group);
        boolean shouldCache(String  platform);
        boolean shouldCacheAdpater(DGAdAdapter adapter);
    }

    public static DGAdCacheGroup build(DGAdType adType, DGAdStrategy strategy, DGAdRequestMgr requestMgr, DGAdCacheGroup.Listener listener) {
        DGAdCacheGroup adGroup = new DGAdCacheGroup();
        adGroup.mAdType = adType;
        adGroup.mStrategy = strategy;
        adGroup.mListener = listener;
        adGroup.mRequestMgr = requestMgr;
        // The platform list is captured once here, and its order is the order in which requests
        // are attempted.
        adGroup.mPlatforms = strategy.getPlatforms();
        return adGroup;
    }

    private DGAdType mAdType;
    private String[] mPlatforms;



    private DGAdStrategy    mStrategy;
    private Listener mListener;

    private DGAdPlacementData mPlacementData;

    private DGAdTimer mScheduleTimer;
    private DGAdTimer mLaunchTimer;

    private boolean mRunning = false;
    private boolean mLock = false;
    /**
     * When true, the first timeout of a request reports NETWORK_TIMEOUT and invalidates it,
     * instead of waiting for onRequestDiscard.
     */
    private boolean mDiscardTimeout = false;
    private DGAdRequestMgr mRequestMgr;
    /**
     * Next position in mPlatforms to try; it is reset to 0 by _launch and after each full pass.
     */
    private int mIndex = 0;
    /**
     * Set when a pass over all platforms ends and consumed by the next request result, so each
     * pass adds one to mRounds.
     */
    private boolean mIsRound = false;
    private long mRounds = 0;
    /**
     * Delay used when startSchedule next creates the timer; cacheNext rewrites it on every tick
     * that passes shouldCache().
     */
    private long mDelay = 0;

    public DGAdCacheGroup(){

        mScheduleTimer = null;
        mLaunchTimer = null;
        mRunning = false;
        mLock = false;
        mDiscardTimeout = false;
        mIndex = 0;
        mIsRound = false;
        mRounds = 0;
        mDelay = 0;
    }

    public boolean isRunning(){ return mRunning; }
    public boolean isLock(){ return mLock; }
    public void setLock(boolean lock){ mLock = lock; }
    public long getRounds(){ return mRounds; }

    @Override
    public void launch() {
        // A second launch while running is ignored; stop clears mRunning so the group can be
        // launched again.
        if (mRunning) {
            return;
        }

        mRunning = true;
        // The launch timer clears its own field before calling _launch, so later resume calls
        // start the schedule timer instead of touching a finished launch timer.
        if (mStrategy.getStartInterval() > 0)
        {
            if (mLaunchTimer == null) {
                DGAdLog.d("launch delay:%d %s", mStrategy.getStartInterval(), mStrategy.getGrade());
                mLaunchTimer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                    @Override
                    public void run(DGAdTimer timer) {
                        mLaunchTimer = null;
                        _launch();
                    }
                },  mStrategy.getStartInterval(), false);
                mLaunchTimer.scheduleNow();
            }
        }
        else
        {
            _launch();
        }
    }

    @Override
    public void pause() {
        if (!mRunning) {
            return;
        }
        // mRunning stays true so that resume can restart; only the timers are halted.
        if (mLaunchTimer != null)
        {
            mLaunchTimer.pause();
        }
        stopSchedule();
    }

    @Override
    public void resume() {
        if (!mRunning) {
            return;
        }
        // While the start delay is still pending it is resumed. Otherwise a fresh schedule timer
        // starts with the full current mDelay, so time already waited before the pause is not
        // counted.
        if (mLaunchTimer != null)
        {
            mLaunchTimer.resume();
        }
        else
        {
            startSchedule();
        }
    }

    // 不再继续请求队列   把待请求的队列释放
    @Override
    public void stop() {
        stopSchedule();
        if (mLaunchTimer != null)
        {
            mLaunchTimer.invalidate();
            mLaunchTimer = null;
        }
        mRunning = false;
        // Pending requests queued by this group are removed from the manager, so no callbacks
        // arrive for work that stop abandoned.
        mRequestMgr.cancelAllRequestByLisener(this);
    }

    @Override
    public void invalidate() {
        stop();
        // Cached ads for every platform's sdk id are removed from the shared database; since the
        // manager is dropped afterwards, the group must not be stopped or launched again.
        drainCache();
        mRequestMgr = null;
    }


    //是否有缓存
    @Override
    public boolean hasCached() {
        for (String platform : mPlatforms) {
            String sdkId = mPlacementData.getSdkId(platform);
            if (DGAdCacheDataBase.getInstance().has(mAdType, sdkId))
            {
                return  true;
            }
        }
        return false;
    }

    /**
     * Counts platforms whose sdk id has a cached entry, not the number of cached ads.
     */
    public int getCacheCount(){
        int count = 0;
        for (String platform : mPlatforms) {
            String sdkId = mPlacementData.getSdkId(platform);
            if (DGAdCacheDataBase.getInstance().has(mAdType, sdkId))
            {
                count ++;
            }
        }
        return count;
    }

    public DGAdStrategy getStrategy(){ return mStrategy; }
    public String[] getPlatforms(){ return mPlatforms;  }
    public Listener getListener(){ return mListener; }

    public void setPlacementData(DGAdPlacementData placementData){
        mPlacementData = placementData;
    }

    public boolean getDiscardTimeout(){ return  mDiscardTimeout; }
    public void setDiscardTimeout(boolean discardTimeout){ mDiscardTimeout = discardTimeout; }

    public boolean isSubs(){ return mPlacementData.isSubs(); }

    private void drainCache(){
        for (String platform : mPlatforms) {
            String sdkId = mPlacementData.getSdkId(platform);
            DGAdCacheDataBase.getInstance().invalidate(mAdType, sdkId);
        }
    }

    private void _launch() {
        // With no platforms it only logs and returns, leaving mRunning true but no timer running.
        if (mPlatforms.length == 0) {
            DGAdLog.e("_launch: no platforms!");
            return;
        }

        mIndex = 0;
        mDelay = mStrategy.getRequestInterval();
        // Calling onSchedule directly tries the first platform at once instead of waiting one
        // request interval.
        onSchedule(null);
    }

    private void startSchedule(){
        // Does nothing while a timer exists, which is why onSchedule stops the old timer first.
        if (mScheduleTimer == null) {
            DGAdLog.d("startSchedual with delay:%d", mDelay);
            mScheduleTimer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                @Override
                public void run(DGAdTimer timer) {
                    onSchedule(timer);
                }
            }, mDelay, false);
            mScheduleTimer.scheduleNow();
        }
    }

    private void onSchedule(DGAdTimer timer){
        // cacheNext runs first so that the new timer is built with the mDelay it just chose.
        cacheNext();
        stopSchedule();
        startSchedule();
    }

    private void stopSchedule(){
        if (mScheduleTimer != null) {
            mScheduleTimer.invalidate();
            mScheduleTimer = null;
        }
    }

    private boolean isOnCache(String platform){
        String sdkId = mPlacementData.getSdkId(platform);
        return DGAdCacheDataBase.getInstance().has(mAdType, sdkId);
    }

    private boolean isOnRequest(String platform){
        String sdkId = mPlacementData.getSdkId(platform);
        return mRequestMgr.hasRequest(sdkId);
    }

    private boolean shouldCache(){
        if(!mRunning){
            return false;
        }
        if (mListener != null && mListener.isPaused(this)){
            return false;
        }
        // With saturation 2 and three platforms of which two are cached, the count 2 is not below
        // 2, so caching stops. Without saturation, caching continues while any platform lacks a
        // cached ad.
        if (mStrategy.getSaturation() > 0) {
            long cacheCount = getCacheCount();
            return (cacheCount < mStrategy.getSaturation());
        } else {
            for (int i = 0; i < mPlatforms.length; ++i) {
                if (!isOnCache(mPlatforms[i])) {
                    return true;
                }
            }
            DGAdLog.d("mPlatforms=%d", mPlatforms.length);
            return false;
        }
    }

    private boolean shouldCache(String platform){
        String sdkId = mPlacementData.getSdkId(platform);
        // A full-screen ad whose sdk id is being shown is not requested again.
        if (mAdType.isFullScreenAd() && DGAdAdapter.isIdInUse(sdkId)){
            //正在播放的广告不请求
            return false;
        }
        if (!isOnCache(platform) && !isOnRequest(platform)){
            // For non-subs Middle or Low grades, a cached Facebook ad at the same grade that pays
            // more than this platform's floor makes the request pointless. For example, Facebook
            // at 3.0 against a floor of 2.5 skips the request.
            if (!mPlacementData.isSubs() && (mStrategy.getGrade() == DGAdCacheGroupGrade.Middle || mStrategy.getGrade() == DGAdCacheGroupGrade.Low)){
                DGAdAdapter adapter = DGAdCacheDataBase.getInstance().get(mAdType, DGAdPlatform.Facebook, mStrategy.getGrade().getValue());
                if (adapter != null){
                    double floor = mPlacementData.getPrice(platform);
                    if (adapter.getPrice() > floor){
                        // a cached fb ad priced above this floor: skip the request
                        DGAdLog.d("AdTag %s %s 价格 %f < fb %f 不请求!", mAdType, platform, floor, adapter.getPrice());
                        return  false;
                    }
                }
            }
            // Without a listener the method returns false, which also keeps cachePlatform from
            // dereferencing a null listener.
            if (mListener != null) {
                return mListener.shouldCache(platform);
            }
        }
        return  false;
    }

    private void cacheNext(){
        if (shouldCache()) {
            // Skips platforms that cannot be requested until one request is submitted or the list
            // ends, so a tick never queues more than one request.
            do  {
                if (!(mIndex < mPlatforms.length)){
                    break;
                }
                String platform = mPlatforms[mIndex];
                mIndex++;
                if (cachePlatform(platform)){
                    break;
                }
            } while (true);
            if (mIndex < mPlatforms.length) {
                // With a request interval of 2000 and a multiple of 1500, once something is cached
                // the delay becomes 2000 * 1500 / 1000 = 3000. A multiple of 1000 or less, or an
                // empty cache, keeps the plain interval.
                if (mStrategy.getDelayMultiple() > 1000 && hasCached())
                {
                    // delay multiple is in thousandths
                    mDelay = (mStrategy.getRequestInterval() * mStrategy.getDelayMultiple()) / 1000;
                    DGAdLog.d("cacheNext delay: %s %d x %d -> %d", mAdType, mStrategy.getRequestInterval(), mStrategy.getDelayMultiple(), mDelay);
                }
                else
                {
                    mDelay = mStrategy.getRequestInterval();
                }
            }
            else
            {
                // Reaching the end, even when the last platform was just requested, starts a new
                // pass after the longer round interval.
                mIndex = 0;
                mIsRound = true;
                mDelay = mStrategy.getRoundInterval();
            }
        }
    }

    private boolean cachePlatform(String platform){
        if (shouldCache(platform)) {
            DGAdLog.d("cachePlatform:%s, ad=%s", platform, mAdType);
            // The adapter is given the placement's floor, subs flag and the strategy's grade and
            // freeze settings before it is wrapped in a request.
            DGAdAdapter adapter = mListener.adapterForPlatform(platform);
            if (adapter != null) {
                adapter.setIsSubs(mPlacementData.isSubs());
                adapter.setGrade(mStrategy.getGrade());
                adapter.setFloorEcpm(mPlacementData.getPrice(platform));
                adapter.setFrozenMs(mStrategy.getFrozenMs());
                adapter.setFrozenReqNums(mStrategy.getFrozenReqNums());
                if (mPlacementData.isSubs()) {
                    adapter.setDiscount(mPlacementData.getOption().getSubsDiscount());
                }
                DGAdRequest request = DGAdRequest.build(adapter, this, 0, 20 * 1000);

                // The sdk id serves as the request id, which isOnRequest and the cache check in
                // onRequestWillSent rely on.
                request.setRequestId(mPlacementData.getSdkId(platform));

                mRequestMgr.addRequest(request);
                return true;
            } else {
                DGAdLog.e("adapterForPlatform %s is null!", platform);
                // Returning false lets cacheNext move on to the next platform within the same
                // tick.
                return false;
            }
        }
        return false;
    }

    private void checkRound(){
        if (mIsRound) {
            mIsRound = false;
            mRounds ++;
        }
    }

    @Override
    public void onRequestLoaded(DGAdRequest request) {
        // The first result after a completed pass counts the round, whether the request loaded or
        // failed.
        checkRound();
        if (mListener != null) {
            mListener.onRequestLoaded(request);
        }
        // An adapter invalidated while loading is not cached, and its request is invalidated
        // instead.
        if (!request.getAdapter().isInvalidated()) {
            DGAdCacheDataBase.getInstance().pushCache(request.getAdapter());
        }
        else
        {
            request.invalidate();
        }
    }

    @Override
    public void onRequestFailedToLoad(DGAdRequest request, DGAdErrorCode errorCode) {
        checkRound();
        if (mListener != null) {
            mListener.onRequestFailedToLoad(request, errorCode);
        }
        request.invalidate();
    }

    @Override
    public DGAdRequest.Code onRequestWillSent(DGAdRequest request) {
        // These checks are repeated at send time because cache, display and freeze state can
        // change while the request waits in the queue. Skip covers a stopped or full group, an ad
        // being shown, or a frozen unit, while Discard covers an id that is already cached or an
        // adapter the listener rejects.
        if (!shouldCache()) {
            DGAdLog.d("AdTag %s 跳过:%s", mAdType, request.getAdapter().getPlatformId());
            return DGAdRequest.Code.Skip;
        }else if(mAdType.isFullScreenAd() && DGAdAdapter.isInUse(request.getAdapter())) {
            //广告正在展示中，不重复请求
            return DGAdRequest.Code.Skip;
        } else if (DGAdCacheDataBase.getInstance().has(mAdType, request.getRequestId())) {
            //如果有缓存则丢弃请求
            return DGAdRequest.Code.Discard;
        } else if (DGAdAdapter.getSdkFrozenMs(request.getAdapter().getNetworkUnitId()) > 0){
            // 该广告单元处于冻结期，跳过请求
            return DGAdRequest.Code.Skip;
        }
        if (mListener != null && !mListener.shouldCacheAdpater(request.getAdapter())) {
            return DGAdRequest.Code.Discard;
        }else {
            return DGAdRequest.Code.Send;
        }
    }

    @Override
    public void onRequestTimeout(DGAdRequest request) {
        DGAdLog.d("AdTag %s 请求%s 1次超时!", mAdType, request.getAdapter().getPlatformId());
        // Without mDiscardTimeout a first timeout is only logged, and the request stays with the
        // manager.
        if (mDiscardTimeout) {
            DGAdLog.d("AdTag %s 请求%s 1次超时后被移除", mAdType, request.getAdapter().getPlatformId());
            if (mListener != null) {
                mListener.onRequestFailedToLoad(request, DGAdErrorCode.NETWORK_TIMEOUT);
            }
            request.invalidate();
        }
    }

    @Override
    public void onRequestDiscard(DGAdRequest request) {
        // Reported to the listener as a NETWORK_TIMEOUT failure, but checkRound is not called
        // here, so a discard does not count a round.
        DGAdLog.d("AdTag %s 请求%s 2次超时后被移除", mAdType, request.getAdapter().getPlatformId());
        if (mListener != null) {
            mListener.onRequestFailedToLoad(request, DGAdErrorCode.NETWORK_TIMEOUT);
        }
        request.invalidate();
    }

}
