package com.ixnotia.admediation;

import com.ixnotia.admediation.type.DGAdErrorCode;

/**
 * One ad request queued in a DGAdRequestMgr: the adapter to load, the group that asked for it, and
 * its two time limits in ms (0 = none). After the timeout the listener is told once; after the
 * discard timeout, counted from sending, the request is dropped.
 */
public class DGAdRequest {
    /**
     * What onRequestWillSent decides for a request just before it goes out.
     */
    public enum Code {
        Send,
        Skip,
        Discard
    }

    public interface Listener {
        void onRequestLoaded(DGAdRequest request);

        void onRequestFailedToLoad(DGAdRequest request, DGAdErrorCode error);

        Code onRequestWillSent(DGAdRequest request);

        void onRequestTimeout(DGAdRequest request);

        void onRequestDiscard(DGAdRequest request);
    }

    private DGAdAdapter mAdapter;
    private Listener mListener;
    private String mRequestId;
    private long mTimeout;
    private long mDiscardTimeout;

    public static DGAdRequest build(DGAdAdapter adapter, Listener listener, long timeoutMs, long discardTimeoutMs) {
        DGAdRequest request = new DGAdRequest();
        request.mAdapter = adapter;
        request.mListener = listener;
        request.mTimeout = timeoutMs;
        request.mDiscardTimeout = discardTimeoutMs;
        return request;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public void setRequestId(String requestId) {
        mRequestId = requestId;
    }

    public Listener getListener() {
        return mListener;
    }

    public DGAdAdapter getAdapter() {
        return mAdapter;
    }

    public long getTimeout() {
        return mTimeout;
    }

    public long getDiscardTimeout() {
        return mDiscardTimeout;
    }

    public void loadAd() {
        // Does nothing once invalidate has dropped the adapter.
        if (mAdapter != null) {
            mAdapter.loadAd();
        }
    }

    /**
     * Invalidates the adapter and lets go of it and of the listener: no result of this request
     * reaches anyone afterwards.
     */
    public void invalidate() {
        if (mAdapter != null) {
            mAdapter.invalidate();
        }
        // Cleared after invalidating, so a second invalidate or a later loadAd does nothing.
        mAdapter = null;
        mListener = null;
    }
}
