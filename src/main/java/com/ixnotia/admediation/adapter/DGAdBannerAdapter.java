/*
 * Wraps the banner custom event that DGAdBannerFactory builds for the adapter's platform. loadAd
 * adds the banner size to a copy of the placement info and starts the event. The event's success
 * callback stores the view and the bid, then calls the base class hook before the Listener. If the
 * factory returns no event, the adapter counts as invalidated and expired from the start, so every
 * load fails with INTERNAL_ERROR. invalidate releases the event and the view; it and loadAd must
 * run on the UI thread.
 */
package com.ixnotia.admediation.adapter;

import android.text.TextUtils;
import android.view.View;

import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.DGAdBannerView;
import com.ixnotia.admediation.DGAdSetting;
import com.ixnotia.admediation.common.DGAdAssert;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.event.DGAdBannerCustomEvent;
import com.ixnotia.admediation.factory.DGAdBannerFactory;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdType;

import java.util.HashMap;
import java.util.Map;

/**
 * Bridges a banner custom event to a Listener and keeps the view it loaded. Every custom-event
 * callback is re-posted to the UI thread before it reaches the Listener.
 */
public class DGAdBannerAdapter extends DGAdAdapter implements DGAdBannerCustomEvent.DGAdBannerCustomEventListener {

    public interface Listener {
        void onBannerStart(DGAdBannerAdapter instance);
        void onBannerLoaded(DGAdBannerAdapter instance);
        void onBannerFailed(DGAdBannerAdapter instance, DGAdErrorCode errorCode);
        void onBannerClicked(DGAdBannerAdapter instance);
        void onBannerImpression(DGAdBannerAdapter instance);
    }

    private DGAdBannerCustomEvent mCustomEvent;
    private Listener mListener;
    /**
     * Set only by the first onBannerLoaded of a load and cleared by invalidate, so getBannerView
     * is null before a load succeeds.
     */
    private View mBannerView;

    public DGAdBannerAdapter(String pid, Map<String, Object> params, DGAdType type, Listener listener) {
        super(pid, params, type);
        mListener = listener;
        mCustomEvent = DGAdBannerFactory.buildCustomEvent(getPlatform());
        if (mCustomEvent != null) {
            mCustomEvent.setAdListener(this);
            // A unit id already given in params wins; the event derives one only when none is set.
            if (TextUtils.isEmpty(mNetworkUnitId)) {
                mNetworkUnitId = mCustomEvent.sdkPlacementId(params);
            }
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public View getBannerView() {
        return mBannerView;
    }

    /**
     * The custom event gets the placement's platform info plus the banner size in dp.
     */
    @Override
    public void loadAd() {
        DGAdAssert.checkUiThread();
        // Also true when no custom event exists, through the override below, so the mCustomEvent
        // call further down never sees null.
        if (isInvalidated()) {
            DGAdLog.e("Try to loadAd on invalidated state!");
            // The failure is still delivered through the UI-thread post, so the caller gets it
            // after loadAd returns.
            onBannerFailed(DGAdErrorCode.INTERNAL_ERROR);
            return;
        }
        // Cleared so that the next onBannerLoaded for this load is accepted.
        mLoaded = false;
        // The copy keeps adWidth and adHeight out of the map that getInfo returns.
        Map<String, Object> extras = new HashMap<>(getInfo());
        extras.put("adWidth", DGAdBannerView.getBannerSize().x);
        extras.put("adHeight", DGAdBannerView.getBannerSize().y);
        try {
            mCustomEvent.loadBanner(DGAdUtils.getContext(), this, extras);
            // onBannerStart fires only when loadBanner returned without throwing.
            if (mListener != null) {
                mListener.onBannerStart(this);
            }
        } catch (Exception e) {
            DGAdSetting.recordException(e);
            onBannerFailed(DGAdErrorCode.INTERNAL_ERROR);
        }
    }

    @Override
    public boolean isExpired() {
        return mCustomEvent == null || mCustomEvent.isExpired();
    }

    @Override
    public boolean isInvalidated() {
        return super.isInvalidated() || mCustomEvent == null;
    }

    @Override
    public void invalidate() {
        DGAdAssert.checkUiThread();
        if (mCustomEvent != null) {
            try {
                mCustomEvent.onInvalidate();
            } catch (Exception e) {
                DGAdSetting.recordException(e);
            }
        }
        // Cleared after onInvalidate, so a later success callback is dropped and isInvalidated and
        // isExpired report true.
        mCustomEvent = null;
        mBannerView = null;
        super.invalidate();
    }

    @Override
    public void onBannerLoaded(final View bannerView) {
        final DGAdBannerAdapter self = this;
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Drops duplicate successes and any success that arrives after invalidate, because
                // mCustomEvent is then null.
                if (!mLoaded && mCustomEvent != null) {
                    mLoaded = true;
                    mBannerView = bannerView;
                    setBid(mCustomEvent.getBid());
                    onAdapterDidLoad(self);
                    if (mListener != null) {
                        mListener.onBannerLoaded(self);
                    }
                }
            }
        });
    }

    @Override
    public void onBannerFailed(final DGAdErrorCode errorCode) {
        final DGAdBannerAdapter self = this;
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Failures have no such guard: each one reaches the base hook and the Listener,
                // including failures after invalidate.
                onAdapterDidFailWithError(self, errorCode);
                if (mListener != null) {
                    mListener.onBannerFailed(self, errorCode);
                }
            }
        });
    }

    @Override
    public void onBannerClicked() {
        final DGAdBannerAdapter self = this;
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onBannerClicked(self);
                }
            }
        });
    }

    @Override
    public void onBannerImpression() {
        final DGAdBannerAdapter self = this;
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onBannerImpression(self);
                }
            }
        });
    }
}
