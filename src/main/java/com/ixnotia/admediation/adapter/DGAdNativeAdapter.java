/*
 * Wraps the native custom event built for the adapter's platform. loadAd passes the placement info
 * to the event. The first success of each load stores the DGAdNativeAd, marks the adapter loaded,
 * and informs the base class and then the Listener. Failures are passed on every time. If the
 * factory returns no event, the adapter counts as invalidated and each load fails with
 * INTERNAL_ERROR. invalidate drops only the event; the last native ad stays available from
 * getNativeAd.
 */
package com.ixnotia.admediation.adapter;

import android.text.TextUtils;

import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.DGAdSetting;
import com.ixnotia.admediation.common.DGAdAssert;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.event.DGAdNativeCustomEvent;
import com.ixnotia.admediation.factory.DGAdNativeFactory;
import com.ixnotia.admediation.natives.DGAdNativeAd;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdType;

import java.util.Map;

/**
 * Bridges a network's native event to a Listener, as DGAdRewardedVideoAdapter does for rewarded
 * videos: every callback is re-posted to the UI thread. Once loaded, getNativeAd is the ad to show.
 */
public class DGAdNativeAdapter extends DGAdAdapter implements DGAdNativeCustomEvent.Listener {

    public interface Listener {
        void onNativeAdLoadSuccess(DGAdNativeAdapter adapter);

        void onNativeAdLoadFailure(DGAdNativeAdapter adapter, DGAdErrorCode errorCode);

        void onNativeAdImpression(DGAdNativeAdapter adapter);

        void onNativeAdClicked(DGAdNativeAdapter adapter);
    }

    private DGAdNativeCustomEvent mCustomEvent;
    /**
     * Replaced only by the first success after a loadAd and not cleared by invalidate.
     */
    private DGAdNativeAd mNativeAd;
    private Listener mListener;

    public DGAdNativeAdapter(String pid, Map<String, Object> params, DGAdType type, Listener listener) {
        super(pid, params, type);
        mListener = listener;
        mCustomEvent = DGAdNativeFactory.buildCustomEvent(getPlatform());
        if (mCustomEvent != null) {
            mCustomEvent.setAdListener(this);
            // A unit id already given in params wins; the event derives one only when none is set.
            if (TextUtils.isEmpty(mNetworkUnitId)) {
                mNetworkUnitId = mCustomEvent.sdkPlacementId(params);
            }
        }
    }

    public DGAdNativeAd getNativeAd() {
        return mNativeAd;
    }

    public Listener getListener() {
        return mListener;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Must run on the UI thread; a failure to start the load is reported as INTERNAL_ERROR.
     */
    @Override
    public void loadAd() {
        DGAdAssert.checkUiThread();
        // Also true when no custom event exists, so the loadNativeAd call below never sees null.
        if (isInvalidated()) {
            DGAdLog.e("Try to loadAd on invalidated state!");
            onNativeAdFailed(DGAdErrorCode.INTERNAL_ERROR);
            return;
        }
        // Reset so that the first success of this load is accepted.
        mLoaded = false;
        try {
            // No start callback is sent here; the Listener first hears of the load when it
            // succeeds or fails.
            mCustomEvent.loadNativeAd(DGAdUtils.getContext(), this, getInfo());
        } catch (Exception e) {
            DGAdSetting.recordException(e);
            onNativeAdFailed(DGAdErrorCode.INTERNAL_ERROR);
        }
    }

    @Override
    public boolean isInvalidated() {
        return super.isInvalidated() || mCustomEvent == null;
    }

    /**
     * Drops the network's event; the native ad itself is destroyed by whoever showed it.
     */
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
        // After this, isInvalidated is true, so a later loadAd fails at once with INTERNAL_ERROR.
        mCustomEvent = null;
        super.invalidate();
    }

    @Override
    public void onNativeAdLoaded(final DGAdNativeAd nativeAd) {
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Only the first success after loadAd is kept. The event is not checked here, so a
                // success posted after invalidate is still stored and reported.
                if (!mLoaded) {
                    mLoaded = true;
                    mNativeAd = nativeAd;
                    onAdapterDidLoad(DGAdNativeAdapter.this);
                    if (mListener != null) {
                        mListener.onNativeAdLoadSuccess(DGAdNativeAdapter.this);
                    }
                }
            }
        });
    }

    @Override
    public void onNativeAdFailed(final DGAdErrorCode errorCode) {
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Every failure reaches the base hook and the Listener, including repeated ones.
                onAdapterDidFailWithError(DGAdNativeAdapter.this, errorCode);
                if (mListener != null) {
                    mListener.onNativeAdLoadFailure(DGAdNativeAdapter.this, errorCode);
                }
            }
        });
    }

    @Override
    public void onNativeAdImpression() {
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onNativeAdImpression(DGAdNativeAdapter.this);
                }
            }
        });
    }

    @Override
    public void onNativeAdClicked() {
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onNativeAdClicked(DGAdNativeAdapter.this);
                }
            }
        });
    }
}
