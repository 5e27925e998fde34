/*
 * Wraps the interstitial custom event built for the adapter's platform. loadAd hands the event the
 * placement info, and showAd asks it to show the loaded ad. Load results pass through the base
 * class hooks before reaching the Listener. Display events (shown, clicked, dismissed, expired) go
 * only to the Listener. If the factory returns no event, the adapter counts as invalidated and
 * expired, loads fail with INTERNAL_ERROR, and showAd only logs. A paid-revenue report with a
 * positive eCPM also replaces the adapter's floor price and currency.
 */
package com.ixnotia.admediation.adapter;

import android.text.TextUtils;

import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.DGAdSetting;
import com.ixnotia.admediation.common.DGAdAssert;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.event.DGAdInterstitialCustomEvent;
import com.ixnotia.admediation.factory.DGAdInterstitialFactory;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdType;

import java.util.Map;

/**
 * Bridges an interstitial custom event to a Listener. Every custom-event callback is re-posted to
 * the UI thread before it reaches the Listener.
 */
public class DGAdInterstitialAdapter extends DGAdAdapter implements DGAdInterstitialCustomEvent.Listener {

    public interface Listener {
        void onInterstitialStart(DGAdInterstitialAdapter instance);
        void onInterstitialLoaded(DGAdInterstitialAdapter instance);
        void onInterstitialFailed(DGAdInterstitialAdapter instance, DGAdErrorCode errorCode);
        void onInterstitialShown(DGAdInterstitialAdapter instance);
        void onInterstitialClicked(DGAdInterstitialAdapter instance);
        void onInterstitialDismissed(DGAdInterstitialAdapter instance);
        void onInterstitialExpired(DGAdInterstitialAdapter instance);
        void onRevenuePaid(DGAdInterstitialAdapter instance);
    }

    private DGAdInterstitialCustomEvent mCustomEvent;
    private Listener mListener;

    public DGAdInterstitialAdapter(String pid, Map<String, Object> params, DGAdType type, Listener listener) {
        super(pid, params, type);
        mListener = listener;
        mCustomEvent = DGAdInterstitialFactory.buildCustomEvent(getPlatform());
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

    @Override
    public void loadAd() {
        DGAdAssert.checkUiThread();
        // Also true when no custom event exists, so mCustomEvent below is never null.
        if (isInvalidated()) {
            DGAdLog.e("Try to loadAd on invalidated state!");
            // Reported through the UI-thread post, so the failure arrives after loadAd returns.
            onInterstitialFailed(DGAdErrorCode.INTERNAL_ERROR);
            return;
        }
        // Reset so that the first success of this new load is accepted.
        mLoaded = false;
        try {
            mCustomEvent.loadInterstitial(DGAdUtils.getContext(), this, getInfo());
            // onInterstitialStart fires only when loadInterstitial returned without throwing.
            if (mListener != null) {
                mListener.onInterstitialStart(this);
            }
        } catch (Exception e) {
            DGAdSetting.recordException(e);
            onInterstitialFailed(DGAdErrorCode.INTERNAL_ERROR);
        }
    }

    @Override
    public void showAd() {
        // After invalidate there is no event, so this only logs the platform id and shows nothing.
        if (mCustomEvent != null) {
            mCustomEvent.showInterstitial();
        } else {
            DGAdLog.e("DGAdInterstitialAdapter: mCustomEvent == null! %s", mPlatformId);
        }
    }

    @Override
    public String getCreativeId() {
        // Returns an empty string once the event is gone.
        return mCustomEvent != null ? mCustomEvent.getCreativeId() : "";
    }

    @Override
    public boolean isExpired() {
        // With no event, the ad counts as expired.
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
        // Cleared after onInvalidate, so a success that arrives later sets no bid and showAd only
        // logs.
        mCustomEvent = null;
        super.invalidate();
    }

    @Override
    public void onInterstitialLoaded() {
        final DGAdInterstitialAdapter self = this;
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Only the first success of a load sets the bid and notifies.
                if (!mLoaded) {
                    mLoaded = true;
                    // The event may be gone by the time this post runs; the load is still
                    // reported, just without a bid.
                    if (mCustomEvent != null) {
                        setBid(mCustomEvent.getBid());
                    }
                    onAdapterDidLoad(self);
                    if (mListener != null) {
                        mListener.onInterstitialLoaded(self);
                    }
                }
            }
        });
    }

    @Override
    public void onInterstitialFailed(final DGAdErrorCode errorCode) {
        final DGAdInterstitialAdapter self = this;
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Every failure is passed on, with no check of mLoaded or of the event.
                onAdapterDidFailWithError(self, errorCode);
                if (mListener != null) {
                    mListener.onInterstitialFailed(self, errorCode);
                }
            }
        });
    }

    @Override
    public void onInterstitialShown() {
        final DGAdInterstitialAdapter self = this;
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onInterstitialShown(self);
                }
            }
        });
    }

    @Override
    public void onInterstitialClicked() {
        final DGAdInterstitialAdapter self = this;
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onInterstitialClicked(self);
                }
            }
        });
    }

    @Override
    public void onInterstitialDismissed() {
        final DGAdInterstitialAdapter self = this;
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onInterstitialDismissed(self);
                }
            }
        });
    }

    @Override
    public void onInterstitialExpired() {
        final DGAdInterstitialAdapter self = this;
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onInterstitialExpired(self);
                }
            }
        });
    }

    /**
     * Leaving the application is not passed on to the Listener.
     */
    @Override
    public void onLeaveApplication() {
    }

    /**
     * The value is an eCPM, as the custom events report it; a positive one replaces the floor.
     */
    @Override
    public void onRevenuePaid(double ecpm, String currency) {
        // For example, ecpm 2.5 with "USD" sets the floor to 2.5 USD. Zero or a negative value
        // keeps the old floor, but the Listener is still notified.
        if (ecpm > 0) {
            setFloorEcpm(ecpm);
            setFloorCurrency(currency);
        }
        // The floor is set on the calling thread before the post, so the Listener already sees the
        // new value when it runs.
        final DGAdInterstitialAdapter self = this;
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onRevenuePaid(self);
                }
            }
        });
    }
}
