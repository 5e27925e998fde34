package com.ixnotia.admediation.bidding;

/**
 * One bid request queued in DGAdBidRequestMgr, like DGAdRequest for ads: the bid adapter, the
 * group that asked, and the time limits in ms (0 = none).
 */
public class DGAdBidRequest {
    /**
     * Every callback passes back the request itself, so one listener can tell apart several queued
     * requests.
     */
    public interface Listener {
        void onBidRequestLoaded(DGAdBidRequest request);

        void onBidRequestFailed(DGAdBidRequest request, String error);

        void onBidRequestTimeout(DGAdBidRequest request);

        void onBidRequestDiscard(DGAdBidRequest request);
    }

    private DGAdBidAdapter mAdapter;
    private Listener mListener;
    private String mRequestId;
    private long mTimeout;
    private long mDiscardTimeout;

    /**
     * The request id is left null here and is set later through setRequestId.
     */
    public static DGAdBidRequest build(DGAdBidAdapter adapter, Listener listener, long timeoutMs, long discardTimeoutMs) {
        DGAdBidRequest request = new DGAdBidRequest();
        request.mAdapter = adapter;
        request.mListener = listener;
        request.mTimeout = timeoutMs;
        request.mDiscardTimeout = discardTimeoutMs;
        return request;
    }

    public DGAdBidAdapter getAdapter() {
        return mAdapter;
    }

    public Listener getListener() {
        return mListener;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public void setRequestId(String requestId) {
        mRequestId = requestId;
    }

    public long getTimeout() {
        return mTimeout;
    }

    public long getDiscardTimeout() {
        return mDiscardTimeout;
    }

    /**
     * Does nothing once invalidate has run, because the adapter is then null.
     */
    public void loadBid() {
        if (mAdapter != null) {
            mAdapter.loadBid();
        }
    }

    /**
     * Invalidates the bid adapter and lets go of it and of the listener.
     */
    public void invalidate() {
        if (mAdapter != null) {
            mAdapter.invalidate();
        }
        // Dropping both references after invalidating makes loadBid a no-op and getListener return
        // null; a second invalidate does nothing.
        mAdapter = null;
        mListener = null;
    }
}
