/*
 * Manages the ad cache groups for one ad type. The constructor builds graded waterfall groups from
 * the placement's strategies, sorted by grade value, plus an optional bidding group. A secondary
 * subs group is created later, once enough High-grade rounds have run. Lifecycle calls (launch,
 * pause, resume, stop, invalidate) fan out to every group currently held. Group results come back
 * through the callback methods, where handleAdLoad may unlock the Low group, start bidding and
 * enable subs. isPaused and shouldCacheAdpater hold back lower-grade requests according to what
 * the shared cache database already contains.
 */
package com.ixnotia.admediation;

import com.ixnotia.admediation.bidding.DGAdBidCacheGroup;
import com.ixnotia.admediation.bidding.DGAdBidRequest;
import com.ixnotia.admediation.bidding.DGAdBidRequestMgr;
import com.ixnotia.admediation.common.DGAdAssert;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.type.DGAdCacheGroupGrade;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DGAdCacheMgr implements DGAdBidCacheGroup.Listener {
    /**
     * Implemented by the owner. adapterForPlatform and shouldCache calls from the groups are
     * forwarded to it, and subsDidLaunch fires from enableSubs.
     */
    public interface Listener {
        DGAdAdapter adapterForPlatform(String platformId);

        boolean shouldCache(String platformId);

        void subsDidLaunch();
    }

    private DGAdType mAdType;
    /**
     * Sorted ascending by grade value. It starts empty, so the lifecycle loops do nothing when the
     * constructor returns early.
     */
    private DGAdCacheGroup[] mGroups = new DGAdCacheGroup[0];
    /**
     * Null when the placement has no bidding, and again after invalidate.
     */
    private DGAdBidCacheGroup mBidGroup;

    public DGAdType getAdType() {
        return mAdType;
    }

    private DGAdXCacheGroup mSubsGroup;
    private Listener mListener = null;
    /**
     * A value of -1 means the limit has not yet been read from remote config; once read, it is
     * kept for this instance.
     */
    private int mRoundFB = -1;
    private boolean mSubsEnabled = false;

    private DGAdPlacementData mData;
    private DGAdPlacementData mDataSubs;
    private DGAdRequestMgr mRequestMgr;

    public Listener getListener() {
        return mListener;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * If there are no strategies, this returns before any group or bidding group is built, leaving
     * the manager with nothing to run. Strategies with zero platforms are skipped.
     */
    public DGAdCacheMgr(String adType, DGAdPlacementData data, DGAdPlacementData dataSubs,
                        DGAdRequestMgr requestMgr,
                        DGAdBidRequestMgr bidRequestMgr) {
        mData = data;
        mDataSubs = dataSubs;
        mRequestMgr = requestMgr;
        mAdType = DGAdConfig.getAdType(adType);

        DGAdStrategy[] strategies = mData.getStrategies();
        if (strategies == null || strategies.length == 0) {
            DGAdLog.e("getStrategies is empty!");
            return;
        }

        List<DGAdCacheGroup> list = new ArrayList<>();
        for (int i = 0; i < strategies.length; i++) {
            DGAdStrategy strategy = strategies[i];
            if (strategy.getPlatforms().length == 0) {
                continue;
            }
            DGAdCacheGroup aGroup = DGAdCacheGroup.build(mAdType, strategy, mRequestMgr, this);
            aGroup.setPlacementData(mData);
            // The discard timeout is enabled only when the placement data is subs data.
            aGroup.setDiscardTimeout(mData.isSubs());

            // For non-subs data, Low groups start locked, so isPaused skips them until
            // handleAdLoad unlocks them.
            if (!mData.isSubs() &&
                    DGAdCacheGroupGrade.Low == aGroup.getStrategy().getGrade()) {
                aGroup.setLock(true);
                DGAdLog.d("AdTag %s admob低级组锁默认打开! lock=%s", mAdType, aGroup.isLock());
            }

            list.add(aGroup);
        }

        // Lower grade values come first. Because getGroup returns the first match, a duplicated
        // grade resolves to the earliest group in this order.
        Collections.sort(list, new Comparator<DGAdCacheGroup>() {

            @Override
            public int compare(DGAdCacheGroup lhs, DGAdCacheGroup rhs) {
                return lhs.getStrategy().getGrade().getValue() - rhs.getStrategy().getGrade().getValue();
            }
        });

        mGroups = list.toArray(new DGAdCacheGroup[list.size()]);

        // Bidding Group
        if (mData.hasBidding()) {
            // Built here, but launched only by launch() when there are no graded groups, or from
            // handleAdLoad.
            mBidGroup = DGAdBidCacheGroup.build(mAdType, mData, mRequestMgr, bidRequestMgr, this);
            mBidGroup.setDiscardTimeout(false);
        }
    }

    /**
     * After destroy, mRequestMgr is null, so later load callbacks take the branch that invalidates
     * the adapter and asserts.
     */
    public void destroy() {
        invalidate();
        mListener = null;
        mRequestMgr = null;
    }

    public boolean isRunning() {
        for (DGAdCacheGroup group : mGroups) {
            if (group.isRunning()) {
                return true;
            }
        }

        if (mBidGroup != null && mBidGroup.isRunning()) {
            return true;
        }

        if (mSubsGroup != null && mSubsGroup.isRunning()) {
            return true;
        }

        return false;
    }

    /**
     * The bidding group starts here only when there are no graded groups; otherwise handleAdLoad
     * decides when it starts. The subs group is never launched here.
     */
    public void launch() {
        for (DGAdCacheGroup group : mGroups) {
            group.launch();
        }

        if (mGroups.length == 0 && mBidGroup != null) {
            mBidGroup.launch();
        }
    }

    public void pause() {
        for (DGAdCacheGroup group : mGroups) {
            group.pause();
        }

        if (mBidGroup != null) {
            mBidGroup.pause();
        }

        if (mSubsGroup != null) {
            mSubsGroup.pause();
        }
    }

    public void resume() {
        for (DGAdCacheGroup group : mGroups) {
            group.resume();
        }

        if (mBidGroup != null) {
            mBidGroup.resume();
        }

        if (mSubsGroup != null) {
            mSubsGroup.resume();
        }
    }

    public void stop() {
        for (DGAdCacheGroup group : mGroups) {
            group.stop();
        }

        if (mBidGroup != null) {
            mBidGroup.stop();
        }

        if (mSubsGroup != null) {
            mSubsGroup.stop();
        }
    }

    /**
     * Invalidates every group, then drops all references, so later lifecycle calls find no groups.
     */
    public void invalidate() {
        for (DGAdCacheGroup group : mGroups) {
            group.invalidate();
        }

        if (mBidGroup != null) {
            mBidGroup.invalidate();
        }

        if (mSubsGroup != null) {
            mSubsGroup.invalidate();
        }

        mBidGroup = null;
        mSubsGroup = null;
        mGroups = new DGAdCacheGroup[0];
    }

    public boolean hasRequest(String adId) {
        return mRequestMgr != null && mRequestMgr.hasRequest(adId);
    }

    /**
     * Linear scan that returns the first group with the given grade, or null if none has it.
     */
    protected DGAdCacheGroup getGroup(DGAdCacheGroupGrade grade) {
        for (DGAdCacheGroup group : mGroups) {
            if (group.getStrategy().getGrade() == grade) {
                return group;
            }
        }

        return null;
    }

    /**
     * Reads "ad_round_fb" once, defaulting to 3.
     */
    private int getRoundFB() {
        if (-1 == mRoundFB) {
            mRoundFB = DGAdRemoteConfig.getInstance().getIntForKey("ad_round_fb", 3);
        }
        return mRoundFB;
    }

    /**
     * Static, so the value is shared by all managers and read from remote config only once.
     */
    private static int sRoundSubs = -1;

    private static int getRoundSubs() {
        if (-1 == sRoundSubs) {
            sRoundSubs = DGAdRemoteConfig.getInstance().getIntForKey("ad_round_subs", 3);
        }

        return sRoundSubs;
    }

    /**
     * Enables subs once the High group has completed at least getRoundSubs() rounds. With the
     * default of 3, two rounds return early and three rounds enable subs. Without a High group,
     * nothing happens.
     */
    private void checkSubs() {
        if (mSubsEnabled) {
            return;
        }

        DGAdCacheGroup aGroup = getGroup(DGAdCacheGroupGrade.High);
        if (aGroup == null) {
            return;
        }

        if (aGroup.getRounds() < getRoundSubs()) {
            return;
        }

        enableSubs();
    }

    private void enableSubs() {
        mSubsEnabled = true;
        // The subs group is created only when subs data has both strategies and priorities, but
        // the listener is notified either way.
        if (mDataSubs != null && mSubsGroup == null && mDataSubs.getStrategies().length > 0 && mDataSubs.getPriorities().length > 0) {
            mSubsGroup = new DGAdXCacheGroup(mDataSubs, mRequestMgr, this);
            mSubsGroup.launch();
        }

        if (mListener != null) {
            mListener.subsDidLaunch();
        }
    }

    /**
     * handleAdLoad runs before the request manager hears of the result, so the unlock, bidding and
     * subs checks see the load first.
     */
    public void onAdLoaded(DGAdAdapter adapter) {
        handleAdLoad(adapter, null);

        if (mRequestMgr != null) {
            mRequestMgr.onAdRequestLoaded(adapter);
        } else {
            adapter.invalidate();
            DGAdAssert.checkState(false);
        }
    }

    public void onAdFailedToLoad(DGAdAdapter adapter, DGAdErrorCode error) {
        handleAdLoad(adapter, error);

        if (mRequestMgr != null) {
            mRequestMgr.onAdRequestFailed(adapter, error);
        } else {
            adapter.invalidate();
            DGAdAssert.checkState(false);
        }
    }

    /**
     * An expired adapter that the database does not hold is invalidated here directly.
     */
    public void onCacheExpired(DGAdAdapter adapter) {
        DGAdSetting.setExceptionCustomKey("expired", adapter.getPlatformId());

        DGAdCacheDataBase database = DGAdCacheDataBase.getInstance();
        if (!database.invalidate(adapter)) {
            DGAdLog.e("onCacheExpired: %s is not in cache!", adapter.getPlatformId());
            adapter.invalidate();
        }
    }

    public void onAdapterCached(DGAdAdapter adapter) {
        // Any cached adapter locks the Low group, stopping further Low requests through isPaused.
        DGAdCacheGroup lower = getGroup(DGAdCacheGroupGrade.Low);
        if (lower != null && !lower.isLock()) {
            lower.setLock(true);
            DGAdLog.d("AdTag %s 已有填充打开低级组的锁 lock=%s", mAdType, lower.isLock());
        }

        if (mRequestMgr != null) {
            if (adapter.getPlatform() == DGAdPlatform.Admob) {
                // For the one platform checked above, the pending entry keyed by platform and
                // price is cleared.
                mRequestMgr.removePending(adapter.getPlatform(), adapter.getPrice());
            }
        }

        // The subs group also receives the cached adapter so it can react to it.
        if (mSubsGroup != null) {
            mSubsGroup.onAdapterCached(adapter);
        }
    }

    public void onCacheRemove(DGAdAdapter adapter) {
        if (mBidGroup != null) {
            mBidGroup.onCacheRemove(adapter);
        }

        if (mSubsGroup != null) {
            mSubsGroup.onCacheRemove(adapter);
        }
    }

    private void handleAdLoad(DGAdAdapter adapter, DGAdErrorCode error) {
        // For non-subs data, when the last platform in the Middle group's list reports a load or a
        // failure while Low is locked and nothing is cached for this ad type, Low unlocks. For
        // example, with Middle platforms [a,b,c], only a result from c unlocks it.
        if (!mData.isSubs() && adapter.getGrade() == DGAdCacheGroupGrade.Middle) {
            DGAdCacheGroup lower = getGroup(DGAdCacheGroupGrade.Low);
            if (lower != null && lower.isLock()) {
                DGAdCacheGroup middle = getGroup(DGAdCacheGroupGrade.Middle);

                String[] middlePlatforms = middle.getPlatforms();
                String platformId = adapter.getPlatformId();
                if (middlePlatforms.length > 0) {
                    if (platformId.equals(middlePlatforms[middlePlatforms.length - 1])) {
                        if (!DGAdCacheDataBase.getInstance().has(mAdType)) {
                            lower.setLock(false);
                            DGAdLog.d("AdTag %s admob中级%s请求返回,关闭低级组的锁 lock=%s", mAdType, adapter.getPlatformId(), lower.isLock());
                        }
                    }
                }
            }
        }

        // Only the first High group is examined, because both branches break. Bidding starts once
        // its rounds reach getRoundFB() (default 3) or once it has a cached ad.
        if (mBidGroup != null && !mBidGroup.isRunning()) {
            for (DGAdCacheGroup group : mGroups) {
                if (group.getStrategy().getGrade() == DGAdCacheGroupGrade.High) {
                    if (group.getRounds() >= getRoundFB() || group.hasCached()) {
                        if (group.getRounds() >= getRoundFB()) {
                            DGAdLog.d("AdTag %s admob %s 请求次数 %d >= %d, 启动fb!", mAdType, group.getStrategy().getGrade(), group.getRounds(), getRoundFB());
                        } else if (group.hasCached()) {
                            DGAdLog.d("AdTag %s admob %s 已有缓存, 启动fb!", mAdType, group.getStrategy().getGrade(), group.getRounds(), getRoundFB());
                        }

                        DGAdLog.d("AdTag 启动核心竞价组: %s", mAdType, mBidGroup.getPlatforms());
                        mBidGroup.launch();
                        break;
                    }
                    break;
                }
            }
        }

        // Runs after every load result, so the subs threshold is checked continuously.
        checkSubs();
    }

    /**
     * implement DGAdBidCacheGroup.Listener
     */

    @Override
    public boolean shouldCache(String platformId) {
        if (mListener != null) {
            return mListener.shouldCache(platformId);
        }

        return false;
    }

    @Override
    public boolean shouldCacheAdpater(DGAdAdapter adapter) {
        // Only Low adapters can be refused. Subs adapters are refused when anything is cached for
        // this ad type; others are refused when a High or Middle fill exists. Grades are bit flags
        // combined with OR.
        if (adapter.getGrade() == DGAdCacheGroupGrade.Low) {
            DGAdCacheDataBase db = DGAdCacheDataBase.getInstance();

            boolean pause = false;
            if (adapter.isSubs()) {
                pause = db.has(this.mAdType);
            } else {
                pause = db.hasGrades(this.mAdType, DGAdCacheGroupGrade.High.getValue() | DGAdCacheGroupGrade.Middle.getValue());
            }

            if (pause) {
                DGAdLog.d("pause low %s req subs=%s %s", this.mAdType, adapter.isSubs(), adapter.getPlatformId());
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean isPaused(DGAdCacheGroup group) {
        // Checks run in order. Subs groups are never paused, though the call is recorded; High
        // groups are never paused. Middle groups pause while a bidding group exists but is not
        // bidding, or when a High fill exists from either checked platform. Low groups pause when
        // locked or when any High or Middle fill is counted.
        DGAdCacheDataBase db = DGAdCacheDataBase.getInstance();

        if (group.isSubs()) {
            DGAdSetting.recordException("isPaused");
            return false;
        }

        if (group.getStrategy().getGrade() == DGAdCacheGroupGrade.High) {
            return false;
        }

        if (group.getStrategy().getGrade() == DGAdCacheGroupGrade.Middle) {
            if (hasBidding() && !isBidding()) {
                DGAdLog.d("AdTag %s fb 未请求过, 不请求中级组", mAdType);
                return true;
            }
            if (db.has(mAdType, DGAdPlatform.Admob.getValue(), DGAdCacheGroupGrade.High.getValue())) {
                DGAdLog.d("AdTag %s 已有admob高级填充, 不请求中级组", mAdType);
                return true;
            }
            if (db.has(mAdType, DGAdPlatform.Facebook.getValue(), DGAdCacheGroupGrade.High.getValue())) {
                DGAdLog.d("AdTag %s 已有fb高级填充, 不请求中级组", mAdType);
                return true;
            }
        }

        if (group.getStrategy().getGrade() == DGAdCacheGroupGrade.Low) {
            if (group.isLock()) {
                DGAdLog.d("AdTag %s admob低级组已锁, 不请求低级组", mAdType);
                return true;
            }
            int grades = DGAdCacheGroupGrade.High.getValue() |
                            DGAdCacheGroupGrade.Middle.getValue();
            int count = db.count(mAdType, grades);
            if (count > 0) {
                DGAdLog.d("AdTag %s 高中级填充(%d个),不请求低级组", mAdType, count);
                return true;
            }
        }

        return false;
    }

    @Override
    public DGAdAdapter adapterForPlatform(String platformId) {
        if (mListener != null) {
            return mListener.adapterForPlatform(platformId);
        }

        return null;
    }

    @Override
    public void onBidRequestLoaded(DGAdBidRequest request) {
        DGAdLog.d("onBidRequestLoaded:%s %s price=%f", request.getAdapter().getPlatformId(), request.getAdapter().getAdType(), request.getAdapter().getBid().getPrice());
    }

    @Override
    public void onBidRequestFailed(DGAdBidRequest request, String error) {

    }

    @Override
    public void onRequestLoaded(DGAdRequest request) {

    }

    @Override
    public void onRequestFailedToLoad(DGAdRequest request, DGAdErrorCode error) {
        // Only timeouts are routed into handleAdLoad, so a timed-out request counts toward the
        // unlock, bidding and subs checks just as a load result does.
        if (DGAdErrorCode.NETWORK_TIMEOUT == error) {
            handleAdLoad(request.getAdapter(), error);
        }
    }

    /**
     * True only while a bidding group is held, not necessarily running.
     */
    public boolean hasBidding() {
        return mBidGroup != null;
    }

    /**
     * Delegates to the bidding group; this is false when there is none.
     */
    public boolean isBidding() {
        return hasBidding() && mBidGroup.isBidding();
    }
}
