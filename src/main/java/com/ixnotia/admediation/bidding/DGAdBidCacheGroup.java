/*
 * Runs bidding for one placement and ad type. build keeps only the "bids" platforms that
 * DGAdBidFactory supports, and launch starts bidAll. Each bid answer is compared with the top
 * cached ad of the type in DGAdCacheDataBase. A winning bid is attached to the adapter that the
 * Listener supplies for the platform and loaded through DGAdRequestMgr, and a loaded adapter that
 * is not invalidated is pushed into the cache, which hasCached then reads. Both managers key
 * requests by the platform's sdk id, which is how bidAll and onRequestWillSent spot work already
 * in flight. stop cancels requests and the retry timer; invalidate also invalidates this group's
 * cache entries.
 */
package com.ixnotia.admediation.bidding;

import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.DGAdCacheDataBase;
import com.ixnotia.admediation.DGAdCacheGroup;
import com.ixnotia.admediation.DGAdConfig;
import com.ixnotia.admediation.DGAdPlacementData;
import com.ixnotia.admediation.DGAdRequest;
import com.ixnotia.admediation.DGAdRequestMgr;
import com.ixnotia.admediation.IAdGroup;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdTimer;
import com.ixnotia.admediation.factory.DGAdBidFactory;
import com.ixnotia.admediation.type.DGAdCacheGroupGrade;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The bidding group of a placement: asks each of the placement's "bids" platforms for a bid
 * (DGAdBidRequestMgr), and when a bid beats the best cached ad of the type, loads that platform's
 * ad with the bid (DGAdRequestMgr) and caches it at the bid price. A lost or failed bid, or a platform
 * skipped while its ad is in use, frozen or on request, is asked again after RETRY_MS, and a bid ad
 * that leaves the cache is asked again at once.
 */
public class DGAdBidCacheGroup implements IAdGroup, DGAdBidRequest.Listener, DGAdRequest.Listener {
    public interface Listener extends DGAdCacheGroup.Listener {
        void onBidRequestLoaded(DGAdBidRequest request);

        void onBidRequestFailed(DGAdBidRequest request, String error);
    }

    public static final String BID_PAYLOAD = "bid_payload";
    /**
     * Passed to DGAdBidRequest.build as the discard time; a discard is handled as a
     * NETWORK_TIMEOUT failure. AD_DISCARD_MS is used the same way for the ad load.
     */
    private static final long BID_DISCARD_MS = 10 * 1000;
    private static final long AD_DISCARD_MS = 20 * 1000;
    /**
     * A single timer is shared by all platforms. While it is pending, further retryLater calls do
     * nothing, so several skipped platforms lead to one bidAll 30 s later.
     */
    private static final long RETRY_MS = 30 * 1000;

    private DGAdType mAdType;
    private DGAdPlacementData mData;
    private DGAdRequestMgr mRequestMgr;
    private DGAdBidRequestMgr mBidRequestMgr;
    private Listener mListener;
    private String[] mPlatforms = new String[0];
    private DGAdTimer mRetryTimer;
    private boolean mRunning = false;
    private boolean mBidding = false;
    /**
     * When false, timeouts are ignored and only a discard ends a request. When true, a timeout
     * fails the request at once.
     */
    private boolean mDiscardTimeout = false;

    public static DGAdBidCacheGroup build(DGAdType adType, DGAdPlacementData data, DGAdRequestMgr requestMgr,
                                          DGAdBidRequestMgr bidRequestMgr, Listener listener) {
        DGAdBidCacheGroup group = new DGAdBidCacheGroup();
        group.mAdType = adType;
        group.mData = data;
        group.mRequestMgr = requestMgr;
        group.mBidRequestMgr = bidRequestMgr;
        group.mListener = listener;
        List<String> platforms = new ArrayList<>();
        // Platform order is kept. A platform whose ad platform the bid factory does not support is
        // dropped without notice.
        for (String platform : data.getBids()) {
            if (DGAdBidFactory.isAdSupported(DGAdConfig.getAdPlatform(platform))) {
                platforms.add(platform);
            }
        }
        group.mPlatforms = platforms.toArray(new String[0]);
        return group;
    }

    public void setDiscardTimeout(boolean discardTimeout) {
        mDiscardTimeout = discardTimeout;
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    /**
     * True once the group has been launched: the bidding phase has begun.
     */
    public boolean isBidding() {
        return mBidding;
    }

    @Override
    public String[] getPlatforms() {
        return mPlatforms;
    }

    @Override
    public boolean hasCached() {
        for (String platform : mPlatforms) {
            if (DGAdCacheDataBase.getInstance().has(mAdType, mData.getSdkId(platform))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void launch() {
        // A second launch while running does nothing; after stop, launch starts bidding again.
        if (mRunning) {
            return;
        }
        mRunning = true;
        // Nothing in this class resets this flag, including stop.
        mBidding = true;
        bidAll();
    }

    @Override
    public void pause() {
        // Only the retry timer is paused; requests already queued in the managers are left alone.
        if (mRetryTimer != null) {
            mRetryTimer.pause();
        }
    }

    @Override
    public void resume() {
        if (mRetryTimer != null) {
            mRetryTimer.resume();
        }
    }

    @Override
    public void stop() {
        if (mRetryTimer != null) {
            mRetryTimer.invalidate();
            mRetryTimer = null;
        }
        mRunning = false;
        // Removes this group's pending bid and ad requests from both managers.
        mBidRequestMgr.cancelAllRequestByLisener(this);
        mRequestMgr.cancelAllRequestByLisener(this);
    }

    @Override
    public void invalidate() {
        stop();
        // Each platform's cache entry is invalidated by its sdk id, so hasCached no longer sees
        // ads this group loaded.
        for (String platform : mPlatforms) {
            DGAdCacheDataBase.getInstance().invalidate(mAdType, mData.getSdkId(platform));
        }
        mRequestMgr = null;
    }

    public void onCacheRemove(DGAdAdapter adapter) {
        // Reacts only to this group's platforms while running. bidAll then re-bids every platform
        // with no cached ad, not only the removed one.
        if (mRunning && Arrays.asList(mPlatforms).contains(adapter.getPlatformId())) {
            bidAll();
        }
    }

    private void bidAll() {
        for (String platform : mPlatforms) {
            String sdkId = mData.getSdkId(platform);
            // A platform with no sdk id, with an ad already cached, or that the Listener says
            // needs no cache is skipped, and no retry is scheduled for it.
            if (sdkId == null || DGAdCacheDataBase.getInstance().has(mAdType, sdkId)
                    || (mListener != null && !mListener.shouldCache(platform))) {
                continue;
            }
            // A busy platform gets the shared retry instead: it has a pending bid or ad request,
            // its full-screen ad is in use, or its sdk is frozen.
            if (mBidRequestMgr.hasRequest(sdkId) || mRequestMgr.hasRequest(sdkId)
                    || (mAdType.isFullScreenAd() && DGAdAdapter.isIdInUse(sdkId))
                    || DGAdAdapter.getSdkFrozenMs(sdkId) > 0) {
                retryLater();
                continue;
            }
            DGAdBidRequest request = DGAdBidRequest.build(new DGAdBidAdapter(platform, mData.getPlatformInfo(platform), mAdType),
                    this, 0, BID_DISCARD_MS);
            // Using the sdk id as the request id ties the bid to the later ad request and to the
            // cache check in onRequestWillSent.
            request.setRequestId(sdkId);
            mBidRequestMgr.addRequest(request);
        }
    }

    private void retryLater() {
        // No retry is scheduled once the group is stopped, and at most one can be pending.
        if (!mRunning || mRetryTimer != null) {
            return;
        }
        mRetryTimer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
            @Override
            public void run(DGAdTimer timer) {
                // Cleared before bidAll so that bidAll can schedule the next retry.
                mRetryTimer = null;
                bidAll();
            }
        }, RETRY_MS, false);
        mRetryTimer.scheduleNow();
    }

    // DGAdBidRequest.Listener

    @Override
    public void onBidRequestLoaded(DGAdBidRequest request) {
        if (mListener != null) {
            mListener.onBidRequestLoaded(request);
        }
        DGAdBidAdapter bidAdapter = request.getAdapter();
        DGAdBid bid = bidAdapter.getBid();
        DGAdAdapter best = DGAdCacheDataBase.getInstance().top(mAdType);
        // The adapter is only requested while running, so a bid that arrives after stop always
        // loses.
        DGAdAdapter adapter = (mListener != null && mRunning) ? mListener.adapterForPlatform(bidAdapter.getPlatformId()) : null;
        // The bid must be strictly higher than the best cached price. With 3.0 cached, a bid of
        // 3.0 loses and 3.01 wins; an empty cache lets any bid win.
        if (bid == null || adapter == null || (best != null && best.getPrice() >= bid.getPrice())) {
            DGAdLog.d("AdTag %s bidding %s lost", mAdType, bidAdapter.getPlatformId());
            bidAdapter.notifyLoss();
            request.invalidate();
            retryLater();
            return;
        }
        bidAdapter.notifyWin();
        adapter.setBid(bid);
        // The payload goes into the adapter's own info map under "bid_payload", where the custom
        // event reads it when loading.
        adapter.getInfo().put(BID_PAYLOAD, bid.getPayload());
        adapter.setGrade(DGAdCacheGroupGrade.High);
        // The floor comes from the placement's configured price for the platform, while setBid
        // above carries the auction price.
        adapter.setFloorEcpm(mData.getPrice(bidAdapter.getPlatformId()));
        DGAdRequest adRequest = DGAdRequest.build(adapter, this, 0, AD_DISCARD_MS);
        // Keeps the sdk id, so the ad request is keyed like the bid request and the cache.
        adRequest.setRequestId(request.getRequestId());
        // The bid request is finished once its result has been copied to the adapter.
        request.invalidate();
        mRequestMgr.addRequest(adRequest);
    }

    @Override
    public void onBidRequestFailed(DGAdBidRequest request, String error) {
        if (mListener != null) {
            mListener.onBidRequestFailed(request, error);
        }
        request.invalidate();
        retryLater();
    }

    @Override
    public void onBidRequestTimeout(DGAdBidRequest request) {
        if (mDiscardTimeout) {
            onBidRequestFailed(request, DGAdErrorCode.NETWORK_TIMEOUT.toString());
        }
    }

    @Override
    public void onBidRequestDiscard(DGAdBidRequest request) {
        onBidRequestFailed(request, DGAdErrorCode.NETWORK_TIMEOUT.toString());
    }

    // DGAdRequest.Listener: the ad loaded with a winning bid

    @Override
    public DGAdRequest.Code onRequestWillSent(DGAdRequest request) {
        // The request is discarded if the group was stopped or this platform's slot was filled
        // while the request waited.
        if (!mRunning || DGAdCacheDataBase.getInstance().has(mAdType, request.getRequestId())) {
            return DGAdRequest.Code.Discard;
        }
        if (mAdType.isFullScreenAd() && DGAdAdapter.isInUse(request.getAdapter())) {
            // A full-screen ad still on screen defers the load instead of dropping it.
            return DGAdRequest.Code.Skip;
        }
        return DGAdRequest.Code.Send;
    }

    @Override
    public void onRequestLoaded(DGAdRequest request) {
        if (mListener != null) {
            mListener.onRequestLoaded(request);
        }
        // An adapter that was invalidated during the load is not cached; its request is
        // invalidated instead.
        if (!request.getAdapter().isInvalidated()) {
            DGAdCacheDataBase.getInstance().pushCache(request.getAdapter());
        } else {
            request.invalidate();
        }
    }

    @Override
    public void onRequestFailedToLoad(DGAdRequest request, DGAdErrorCode error) {
        if (mListener != null) {
            mListener.onRequestFailedToLoad(request, error);
        }
        request.invalidate();
        // A failed ad load waits RETRY_MS and then runs bidding again for every free platform, not
        // only this one.
        retryLater();
    }

    @Override
    public void onRequestTimeout(DGAdRequest request) {
        // With discard timeouts off, a slow load is left running until AD_DISCARD_MS discards it.
        if (mDiscardTimeout) {
            onRequestFailedToLoad(request, DGAdErrorCode.NETWORK_TIMEOUT);
        }
    }

    @Override
    public void onRequestDiscard(DGAdRequest request) {
        onRequestFailedToLoad(request, DGAdErrorCode.NETWORK_TIMEOUT);
    }
}
