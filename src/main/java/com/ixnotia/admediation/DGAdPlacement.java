/*
 * Base logic for one named ad placement, with per-format subclasses filling the empty show, hide,
 * build and refresh hooks. The constructor reads the placement's main config and, for types that
 * support it, a separate subs config. enableCache lazily builds a request manager, then a cache
 * manager wired to it and to a bid manager. Loaded ads are kept in the process-wide
 * DGAdCacheDataBase, keyed by ad type, and popped best-first after sorting. setCurrentAdapter
 * tracks the ad on screen and counts subs presents in SharedPreferences, which caps how often subs
 * ads are preferred.
 */
package com.ixnotia.admediation;

import android.content.SharedPreferences;

import com.ixnotia.admediation.bidding.DGAdBidRequestMgr;
import com.ixnotia.admediation.common.DGAdAssert;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdStack;
import com.ixnotia.admediation.common.DGAdTimer;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.factory.DGAdFactory;
import com.ixnotia.admediation.max.DGAdMaxAd;
import com.ixnotia.admediation.type.DGAdCacheGroupGrade;
import com.ixnotia.admediation.type.DGAdCacheStrategy;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class DGAdPlacement implements DGAdPlacementInterface, DGAdCacheMgr.Listener{
    /**
     * Default used only by getRefreshTimeInterval; startRefreshTimer takes its interval from the
     * placement option instead.
     */
    final static int DEF_REFRESH_SECS = 30;

    /**
     * Main placement config; stays null when the config has no data for this name, because the
     * constructor returns early.
     */
    private DGAdPlacementData mData;
    /**
     * Subs config, set only when the ad type supports subs and the placement data holds a "subs"
     * object; otherwise null.
     */
    private DGAdPlacementData mDataSubs;
    private DGAdTimer mRefreshTimer = null;

    private DGAdCacheMgr mCacheMgr = null;
    private DGAdRequestMgr mRequestMgr = null;
    private DGAdBidRequestMgr mBidRequestMgr = null;
    /**
     * The adapter currently in use; it is flagged in use while held here and cleared when
     * replaced.
     */
    private DGAdAdapter mCurrentAdpater = null;

    protected DGAdPlacementListener mListener = null;

    private boolean mEnabled = true;

    private boolean mAutoRefresh = false;

    private DGAdStack<String> mTokens = new DGAdStack<>();

    public interface DGAdPlacementListener {
        void onPlacementClick(DGAdPlacement placement, DGAdInfo info, Object extraInfo);

        void onPlacementImpression(DGAdPlacement placement, DGAdInfo info, Object extraInfo);

        void onRevenuePaid(DGAdPlacement placement, DGAdInfo info, Object extraInfo);

        void onPlacementDismissed(DGAdPlacement placement, DGAdInfo info);

        void onPlacementFailedToShow(DGAdPlacement placement, DGAdInfo info);

        void onPlacementFilled(DGAdPlacement placement, DGAdInfo info);

        void onRewardedAdDidFailToPlay(DGAdPlacement placement, DGAdInfo info);

        void onRewardedAdPlayCompleted(DGAdPlacement placement, DGAdInfo info);

        void onBannerDidRefresh(DGAdPlacement placement, String extra);

        void onBannerDidFailToRefresh(DGAdPlacement placement, String extra);

        void onStartLoad(DGAdType type, String extra);
    }

    private DGAdType mAdType;
    private String mPlacement;

    /**
     * The ad type is resolved from the name before the config lookup, so getAdtype works even when
     * the data lookup fails.
     */
    public DGAdPlacement(String name, DGAdPlacementListener listener) {
        mPlacement = name;
        mAdType = DGAdConfig.getAdType(name);
        mListener = listener;
        JSONObject args = DGAdConfig.getInstance().getPlacementData(name);
        if (args == null) {
            DGAdSetting.recordException(name + " getPlacementData is null");
            return;
        }

        mData = DGAdPlacementData.build(args, mAdType, false);

        if (DGAdConfig.isSubsSupports(mAdType)) {
            if (args.has("subs")) {
                JSONObject subsArgs = args.optJSONObject("subs");
                if (subsArgs != null) {
                    mDataSubs = DGAdPlacementData.build(subsArgs, mAdType, true);
                }
            }
        }
    }

    protected void invalidateCurrentAdapter() {
        if (mCurrentAdpater != null) {
            // The in-use flag is cleared before invalidate so the adapter is never left flagged
            // while invalidated.
            DGAdAdapter.setIsInUse(mCurrentAdpater, false);
            mCurrentAdpater.invalidate();
            mCurrentAdpater = null;
        }
    }

    public void setCurrentAdapter(DGAdAdapter adapter) {
        // Any previous adapter is always released first, so passing null only clears the current
        // one.
        invalidateCurrentAdapter();
        if (adapter == null) return;


        mCurrentAdpater = adapter;

        DGAdAdapter.setIsInUse(mCurrentAdpater, true);

        if (adapter.isSubs()) {
            // Each subs present adds one to the persisted count. When the count is 0, the time is
            // stamped to open a new window. Example: count 0 stores count 1 and now; count 1
            // stores 2 and keeps the time. getSubsLimitPresent may first reset an expired count to
            // 0, which restamps the time.
            String key = keyForSubsLimitPresent();
            int present = getSubsLimitPresent();
            SharedPreferences.Editor edit = DGAdUtils.getSharedPreferences().edit();
            edit.putInt(key, present + 1);
            if (present == 0) {
                edit.putLong(keyForSubsLimitMills(), System.currentTimeMillis());
            }
            edit.apply();
        }
    }

    public void destroy() {
        // Caching is disabled first, which tears down the cache manager and hides the ad; the
        // timer is then stopped and the current adapter released.
        this.enableCache(false);
        stopRefreshTimer();

        this.setCurrentAdapter(null);
    }

    public void pause() {
        // Only managers already created are paused, so pausing before enableCache touches nothing
        // but the timer.
        if (mRequestMgr != null) mRequestMgr.pause();
        if (mBidRequestMgr != null) mBidRequestMgr.pause();

        if (mCacheMgr != null) mCacheMgr.pause();

        pauseRefreshTimer();
    }

    public void resume() {
        if (mRequestMgr != null) mRequestMgr.resume();
        if (mBidRequestMgr != null) mBidRequestMgr.resume();

        if (mCacheMgr != null) mCacheMgr.resume();

        resumeRefreshTimer();
    }

    protected Map<String, Object> getPlatformInfo(String platform) {
        // The main config's platforms are searched first and the subs config is the fallback; null
        // when the platform is in neither.
        if (mData.getPlatforms().has(platform)) {
            return mData.getPlatformInfo(platform);
        } else if (mDataSubs != null) {
            return mDataSubs.getPlatformInfo(platform);
        }
        return null;
    }


    public boolean isAutoRefresh() {
        return mAutoRefresh;
    }

    public void setAutoRefresh(boolean value) {
        if (mAutoRefresh != value) {
            mAutoRefresh = value;
            // Turning auto refresh on does not start a timer; only startRefreshTimer does that,
            // and only while this flag is set.
            if (!value) stopRefreshTimer();
        }
    }

    public DGAdType getAdtype() {
        return mAdType;
    }

    public String getPlacement() {
        return mPlacement;
    }

    public DGAdStack<String> getTokens() {
        return mTokens;
    }

    public DGAdPlacementListener getListener() {
        return mListener;
    }

    public void setListener(DGAdPlacementListener listener) {
        mListener = listener;
    }


    public boolean hasCached() {
        // The cache database is shared, so these checks cover every cached ad of this type, not
        // only ads loaded for this placement.
        return DGAdCacheDataBase.getInstance().has(mAdType);
    }

    public boolean hasCached(long grades) {
        return DGAdCacheDataBase.getInstance().hasGrades(mAdType, grades);
    }

    public boolean hasCacheByPlatforms(long platforms) {
        return DGAdCacheDataBase.getInstance().hasPlatforms(mAdType, platforms);
    }

    /**
     * Show, platform show and hide do nothing here; subclasses supply them.
     */
    @Override
    public void showAD(boolean now) {
    }

    @Override
    public void showADByPlatforms(long platfomrs) {
    }

    @Override
    public void hideAD() {
    }


    public DGAdAdapter onAdDidLoadEvent(DGAdEvent e) {
        //override me
        return null;
    }


    private DGAdAdapter popCacheByGrade(DGAdCacheGroupGrade grade) {
        // The best ad is taken after sorting the group's entries, then removed from the database
        // by its network unit id.
        ArrayList<DGAdAdapter> cached = DGAdCacheDataBase.getInstance().getGrades(mAdType, grade.getValue());
        if (cached.isEmpty()) return null;

        DGAdCacheDataBase.sort(cached);

        DGAdAdapter best = cached.get(0);
        return DGAdCacheDataBase.getInstance().pop(mAdType, best.getNetworkUnitId());
    }

    public DGAdAdapter popCache() {
        // The general cache is used only while no subs present is due. Otherwise groups are tried
        // from High to Middle to Low, and the first non-empty group wins.
        if (DGAdCacheDataBase.getInstance().has(mAdType, false) && !shouldPresentSubs()) {
            ArrayList<DGAdAdapter> cached = DGAdCacheDataBase.getInstance().get(mAdType, false);
            // has() said entries exist but get() returned none; this mismatch is recorded and
            // nothing is popped.
            if (cached.isEmpty()) {
                DGAdSetting.recordException("popCache");
                return null;
            }
            DGAdCacheDataBase.sort(cached);

            DGAdAdapter best = cached.get(0);
            return DGAdCacheDataBase.getInstance().pop(mAdType, best.getNetworkUnitId());
        }

        //check each group
        DGAdCacheGroupGrade[] grades = new DGAdCacheGroupGrade[]{
                DGAdCacheGroupGrade.High,
                DGAdCacheGroupGrade.Middle,
                DGAdCacheGroupGrade.Low
        };

        for (int i = 0; i < 3; ++i) {
            DGAdAdapter adapter = popCacheByGrade(grades[i]);
            if (adapter != null) return adapter;
        }

        // Reached when no grade group yields an adapter; the case is recorded and null returned.
        DGAdSetting.recordException("popCache: an unexpected reach code has occurred!");
        return null;
    }

    public DGAdAdapter popCache(long platforms) {
        // Same best-first pop, restricted to entries matching the given platforms value.
        ArrayList<DGAdAdapter> cached = DGAdCacheDataBase.getInstance().getPlatforms(mAdType, platforms);
        if (cached.isEmpty()) return null;

        DGAdCacheDataBase.sort(cached);

        DGAdAdapter best = cached.get(0);
        return DGAdCacheDataBase.getInstance().pop(mAdType, best.getNetworkUnitId());
    }

    public void onAdapterCached(DGAdAdapter adapter) {
        // Cache events are forwarded only while a cache manager exists; otherwise they are
        // ignored.
        if (mCacheMgr != null) {
            mCacheMgr.onAdapterCached(adapter);
        }
    }

    public void onAdapterRemoved(DGAdAdapter adapter) {
        if(mCacheMgr != null){
            mCacheMgr.onCacheRemove(adapter);
        }
    }


    public boolean isEnabled() {
        return mEnabled;
    }

    public void enableCache(boolean enabled) {
        mEnabled = enabled;
        if (enabled) {
            // Banners never launch the request or cache managers here. For other types, the
            // request manager is created before the cache manager because the cache manager is
            // built with it; with no priorities there is no cache manager to launch.
            if (!getAdtype().isBanner()) {
                getRequestMgrEx().launch();
                if (getCacheMgrEx() != null) getCacheMgrEx().launch();
            }
        } else {
            if (mCacheMgr != null) {
                // The listener is detached before destroy so teardown callbacks do not reach this
                // placement. The field is nulled so the next enable builds a fresh manager, while
                // the request manager is kept.
                mCacheMgr.setListener(null);
                mCacheMgr.destroy();
                mCacheMgr = null;
            }
            stopRefreshTimer();
            hideAD();
        }
    }

    //------------------------------------------------
    @Override
    public DGAdAdapter buildAdapter(String platform) {
        //override me!
        DGAdAssert.checkState(false, "override me!");
        // The base version fails a state check and returns null; every subclass that loads ads
        // must override it.
        return null;
    }

    @Override
    public void onRefresh(DGAdTimer timer) {
        DGAdLog.v("DGAdPlacement onRefresh:%s", mPlacement);
    }

    @Override
    public boolean shouldCache(String platform) {
        DGAdPlatform adPlatform = DGAdConfig.getAdPlatform(platform);
        // A platform is cached only when the factory supports it for this placement's ad type.
        boolean supported = DGAdFactory.isAdSupported(adPlatform, this.getAdtype());
        if (!supported) return false;
        return true;
    }

    @Override
    public DGAdAdapter adapterForPlatform(String platform) {
        return this.buildAdapter(platform);
    }

    protected DGAdMaxAd maxAd;

    @Override
    public void subsDidLaunch() {
        // maxAd is set by subclasses; until then launching subs loads nothing.
        if(maxAd!=null){
            maxAd.loadAd(DGAdUtils.getActivity());
        }
    }

    //---------------------------------------------
    protected void startRefreshTimer() {
        // Without auto refresh no timer is made. A still-valid timer is resumed rather than
        // replaced, so repeated calls never stack timers.
        if (!mAutoRefresh) return;

        if (mRefreshTimer != null && mRefreshTimer.isValid()) {
            resumeRefreshTimer();
            return;
        }

        long interval = mData.getOption().getRefreshInterval();
        // A zero or negative configured interval means no refresh timer at all.
        if (interval > 0) {
            mRefreshTimer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                @Override
                public void run(DGAdTimer timer) {
                    DGAdPlacement.this.onRefresh(timer);
                }
            }, interval, true);

            mRefreshTimer.scheduleNow();
        }
    }

    public void pauseRefreshTimer() {
        // Pause and resume act only on a valid timer in the opposite state, so duplicate calls are
        // harmless.
        if (mRefreshTimer != null && mRefreshTimer.isValid() && !mRefreshTimer.isPaused()) {
            mRefreshTimer.pause();
        }
    }

    public void resumeRefreshTimer() {
        if (mRefreshTimer != null && mRefreshTimer.isValid() && mRefreshTimer.isPaused()) {
            mRefreshTimer.resume();
        }
    }

    protected void stopRefreshTimer() {
        if (mRefreshTimer != null) {
            mRefreshTimer.invalidate();
            // The reference is dropped so the next startRefreshTimer builds a new timer.
            mRefreshTimer = null;
        }
    }

    //---------------------------------------------
    // falls back to DEF_REFRESH_SECS when no positive value is configured
    protected long getRefreshTimeInterval() {
        // Example: refresh_time 0 yields 30; refresh_time 45 yields 45.
        long secs = DGAdConfig.getInstance().getPlacementOptionNumber(mPlacement, "refresh_time");
        if (secs > 0) return secs;

        return DEF_REFRESH_SECS;
    }

    protected long getReplaceTimeInterval() {
        // Unlike refresh_time, no default applies here; the option value is returned as stored.
        return DGAdConfig.getInstance().getPlacementOptionNumber(mPlacement, "b_replace_time");
    }

    protected String keyForSubsLimitMills() {
        // Both keys are scoped by placement name, so each placement keeps its own count and
        // window.
        return String.format("%s_tp_queue_time", mPlacement);
    }

    protected String keyForSubsLimitPresent() {
        return String.format("%s_tp_max_show", mPlacement);
    }

    protected int getSubsLimitPresent() {
        String key = keyForSubsLimitPresent();
        SharedPreferences sp = DGAdUtils.getSharedPreferences();
        // Counts survive restarts through SharedPreferences. Once more than getSubsLimitMs() has
        // passed since the first present, the counter resets to 0 and the window begins again. The
        // stored time is left alone because setCurrentAdapter rewrites it when the count is next
        // 0.
        int present = sp.getInt(key, 0);
        // Example: count 3, stored time 10000, now 70000, limit 50000; 60000 exceeds the limit, so
        // the count is reset and 0 returned.
        if (present > 0) {
            long date = sp.getLong(keyForSubsLimitMills(), 0);
            long now = System.currentTimeMillis();
            // The stored time is in milliseconds, and the limit is compared against it directly.
            // Whatever getSubsLimitMs() returns is therefore used in the same unit as the
            // millisecond difference.
            if (now - date > mData.getOption().getSubsLimitMs()) {
                SharedPreferences.Editor edit = sp.edit();
                edit.putInt(key, 0);
                edit.apply();
                present = 0;
            }
        }
        return present;
    }

    protected boolean shouldPresentSubs() {
        // A max of zero or less turns subs preference off. Example with max 2: counts 0 and 1 give
        // true; 2 gives false until the window resets.
        if (mData.getOption().getSubsMaxPresents() <= 0) return false;
        int present = getSubsLimitPresent();
        if (present < mData.getOption().getSubsMaxPresents()) {
            return true;
        }
        return false;
    }

    //----------------------------------------------
    public DGAdMaxAd getMaxAd() {
        return maxAd;
    }

    protected DGAdPlacementData getPlacementData() {
        return mData;
    }

    protected DGAdCacheMgr getCacheMgr() {
        return mCacheMgr;
    }

    /** A network adapter of this placement loaded: the cache takes it, or it is dropped with no cache. */
    protected void onAdapterLoaded(DGAdAdapter adapter) {
        // With no cache manager, as after enableCache(false), a late load is invalidated and no
        // fill is reported.
        if (mCacheMgr == null) {
            adapter.invalidate();
            return;
        }
        mCacheMgr.onAdLoaded(adapter);
        // Fill is reported only after the cache manager has taken the adapter; mListener is called
        // without a null check.
        mListener.onPlacementFilled(this, adapter.getAdInfo());
    }

    /** A network adapter of this placement failed to load: the cache counts it, or it is dropped with no cache. */
    protected void onAdapterFailed(DGAdAdapter adapter, DGAdErrorCode errorCode) {
        if (mCacheMgr == null) {
            adapter.invalidate();
            return;
        }
        mCacheMgr.onAdFailedToLoad(adapter, errorCode);
    }

    /** A full-screen show that no cached ad took: the MAX ad when allowed and ready, else a failed show. */
    protected void showMaxAdOrFail(boolean maxAllowed) {
        // The MAX ad is shown only when allowed, present and ready; any other case reports a
        // failed show with an empty info.
        if (maxAllowed && maxAd != null && maxAd.isReady()) {
            maxAd.showAd();
            return;
        }
        mListener.onPlacementFailedToShow(this, new DGAdInfo());
    }

    protected DGAdCacheMgr getCacheMgrEx() {
        if (mCacheMgr == null) {
            // A cache manager is built only when the main config lists priorities. Building it
            // also creates the request manager and bid manager it is wired to.
            if (mData != null && mData.getPriorities() != null && mData.getPriorities().length > 0) {
                mCacheMgr = new DGAdCacheMgr(mPlacement, mData, mDataSubs, getRequestMgrEx(),getBidRequestMgrEx());
                mCacheMgr.setListener(this);
            }
        }
        return mCacheMgr;
    }

    protected DGAdRequestMgr getRequestMgrEx() {
        if (mRequestMgr == null) {
            // Under the Min strategy every placement shares one global manager, and no placement
            // options are applied to it.
            if (DGAdCacheStrategy.Min == DGAdConfig.getInstance().getStrategy()) {
                mRequestMgr = DGAdRequestMgr.getInstance();
            } else {
                if (DGAdType.Banner == mAdType ||
                        DGAdType.Hbanner == mAdType ||
                        DGAdType.Bbanner == mAdType) {
                    // Banner types share one banner manager; its delay and interval are rewritten
                    // by each banner placement that first creates its reference here.
                    mRequestMgr = DGAdRequestMgr.getBannerInstance();
                } else {
                    mRequestMgr = new DGAdRequestMgr();
                }

                // A placement with no config data keeps the manager's own settings.
                if (mData != null) {
                    mRequestMgr.setLaunchDelay(mData.getOption().getLaunchDelay());
                    mRequestMgr.setScheduleInterval(mData.getOption().getSchedualInterval());
                }
            }

            // Every placement registers its name once with whichever manager it obtained.
            mRequestMgr.addPlacemnt(mPlacement);
        }
        return mRequestMgr;
    }

    protected DGAdBidRequestMgr getBidRequestMgrEx() {
        // The shared bid manager is attached only when the config has bidding; otherwise this
        // returns null.
        if (mBidRequestMgr == null && mData.hasBidding()) {
            mBidRequestMgr = DGAdBidRequestMgr.getInstance();
        }
        return mBidRequestMgr;
    }
}
