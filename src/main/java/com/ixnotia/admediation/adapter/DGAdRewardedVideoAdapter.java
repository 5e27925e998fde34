/*
 * Adapts a platform-specific rewarded-video custom event to the mediation layer. The constructor
 * gets the event from a factory keyed by the adapter's platform and registers itself as the
 * event's listener. loadAd asks the event to load, and each callback the event raises is reposted
 * to the UI thread and passed on to this adapter's Listener, with the adapter as the argument.
 * Load results also reach the base class through onAdapterDidLoad or onAdapterDidFailWithError. A
 * static singleton adapter carries a weakly referenced global listener and is set as the event
 * class's global listener when showAd finds none there. invalidate drops the event, after which
 * isInvalidated is true and loadAd fails at once.
 */
package com.ixnotia.admediation.adapter;

import android.text.TextUtils;

import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.DGAdSetting;
import com.ixnotia.admediation.bidding.DGAdBidResult;
import com.ixnotia.admediation.common.DGAdAssert;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.event.DGAdRewardedVideoCustomEvent;
import com.ixnotia.admediation.factory.DGAdRewardedVideoFactory;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdType;

import java.lang.ref.WeakReference;
import java.util.Map;

public class DGAdRewardedVideoAdapter extends DGAdAdapter implements DGAdRewardedVideoCustomEvent.Listener {

    /**
     * Lazily created by getGlobalAdapter through the no-argument constructor, so it starts with no
     * custom event and no listener until setGlobalAdListener or UpdateGlobalAdapter gives it
     * state.
     */
    private static DGAdRewardedVideoAdapter sAdapter;
    /**
     * Held weakly so the global slot does not by itself keep the listener alive; once the listener
     * is collected, getGlobalAdListener returns null.
     */
    private static WeakReference<Listener> sAdListener;

    private DGAdRewardedVideoCustomEvent mCustomEvent = null;
    private Listener mListener = null;

    /**
     * getGlobalAdapter builds the singleton with this; the custom event and listener stay null.
     */
    protected DGAdRewardedVideoAdapter() {
    }

    public DGAdRewardedVideoAdapter(final String pid, Map<String, Object> params, DGAdType type, Listener listener) {
        super(pid, params, type);

        mListener = listener;
        // getPlatform reads state set by the super constructor, so this must come after it. The
        // event reports back through the callbacks implemented below.
        mCustomEvent = DGAdRewardedVideoFactory.buildCustomEvent(getPlatform());
        mCustomEvent.setAdListener(this);

        // When the base class found no network unit id, the event derives one from the same
        // params.
        if (TextUtils.isEmpty(mNetworkUnitId)) {
            mNetworkUnitId = mCustomEvent.sdkPlacementId(params);
        }
    }

    public DGAdRewardedVideoCustomEvent getCustomEvent() { return mCustomEvent; }

    public Listener getListener() {
        return mListener;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * The singleton is installed only when no global listener is present, so a listener already
     * registered on the event class is not replaced.
     */
    public void showAd() {
        if (DGAdRewardedVideoCustomEvent.getGlobalAdListener() == null) {
            DGAdRewardedVideoCustomEvent.setGlobalAdListener(getGlobalAdapter());
        }
        if (mCustomEvent != null) {
            mCustomEvent.show();
        }
        else {
            DGAdLog.e("DGAdRewardedVideoAdapter: mCustomEvent == null! %s", mPlatformId);
        }
    }

    public String getCreativeId() {
        return mCustomEvent != null ? mCustomEvent.getCreativeId() : "";
    }

    /**
     * Must be called on the UI thread. Clearing mLoaded re-arms the once-per-load guard in
     * onRewardedVideoLoadSuccess. onRewardedVideoStart fires right after the load request returns,
     * before any result. An exception thrown by the event is recorded and sent through the same
     * failure path, which posts to the UI thread.
     */
    public void loadAd() {
        DGAdAssert.checkUiThread();

        if (isInvalidated()) {
            DGAdLog.e( "Try to loadAd on invalidated state!");
            onRewardedVideoLoadFailure(DGAdErrorCode.INTERNAL_ERROR);
            return;
        }

        mLoaded = false;

        try {
            mCustomEvent.loadRewardedVideo(DGAdUtils.getContext(), this, getInfo());
            if (mListener != null) {
                mListener.onRewardedVideoStart();
            }
        }
        catch (Exception e) {
            DGAdSetting.recordException(e);
            onRewardedVideoLoadFailure(DGAdErrorCode.INTERNAL_ERROR);
        }
    }

    public void notifyWin(DGAdBidResult result) {
        if (mCustomEvent != null) {
            mCustomEvent.notifyWin(result);
        }
    }

    public void notifyLoss(DGAdBidResult result) {
        if (mCustomEvent != null) {
            mCustomEvent.notifyLoss(result);
        }
    }

    /**
     * Without a custom event, such as after invalidate, the ad counts as expired.
     */
    public boolean isExpired() {
        if (mCustomEvent != null) {
            return mCustomEvent.isExpired();
        }
        return true;
    }

    public boolean isInvalidated() {
        return super.isInvalidated() || mCustomEvent == null;
    }

    /**
     * Must be called on the UI thread. An exception from onInvalidate is recorded and swallowed,
     * so the event is still dropped and base invalidation still runs.
     */
    public void invalidate() {
        DGAdAssert.checkUiThread();

        if (mCustomEvent != null) {
            try {
                mCustomEvent.onInvalidate();
            } catch (Exception e) {
                DGAdSetting.recordException(e);
            }
        }
        mCustomEvent = null;
        super.invalidate();
    }

    /**
     * onRewardedVideoStart is called directly from loadAd. Every other callback is posted to the
     * UI thread and receives the adapter that raised it.
     */
    public interface Listener {
        void onRewardedVideoStart();
        void onRewardedVideoLoadSuccess(DGAdRewardedVideoAdapter instance);
        void onRewardedVideoLoadFailure(DGAdRewardedVideoAdapter instance, DGAdErrorCode errorCode);
        void onRewardedVideoStarted(DGAdRewardedVideoAdapter instance);
        void onRewardedVideoPlaybackError(DGAdRewardedVideoAdapter instance, DGAdErrorCode errorCode);
        void onRewardedVideoClicked(DGAdRewardedVideoAdapter instance);
        void onRewardedVideoClosed(DGAdRewardedVideoAdapter instance);
        void onRewardedVideoCompleted(DGAdRewardedVideoAdapter instance);
        void onRevenuePaid(DGAdRewardedVideoAdapter instance);
        void onRewardedVideoExpired(DGAdRewardedVideoAdapter instance);
    }

    @Override
    public void onRewardedVideoLoadSuccess() {
        final DGAdRewardedVideoAdapter self = this;
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Only the first success after loadAd is handled; repeated successes are dropped
                // until the next loadAd clears the flag.
                if (mLoaded == false) {
                    mLoaded = true;

                    if (mCustomEvent != null) {
                        // The bid is copied from the event before onAdapterDidLoad and the
                        // listener run, so they can read it. If the event was dropped in the
                        // meantime, the platform id is recorded instead and the load still
                        // completes.
                        setBid(mCustomEvent.getBid());
                    }
                    else if (getPlatformId() != null){
                        DGAdSetting.recordException(getPlatformId());
                    }

                    onAdapterDidLoad(self);

                    if (mListener != null) {
                        mListener.onRewardedVideoLoadSuccess(self);
                    }
                }
            }
        });
    }

    @Override
    public void onRewardedVideoLoadFailure(final DGAdErrorCode errorCode) {
        final DGAdRewardedVideoAdapter self = this;
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Unlike success, failures are not deduplicated; each one reaches both the base
                // class and the listener.
                onAdapterDidFailWithError(self, errorCode);

                if (mListener != null) {
                    mListener.onRewardedVideoLoadFailure(self, errorCode);
                }
            }
        });
    }

    @Override
    public void onRewardedVideoStarted() {
        final DGAdRewardedVideoAdapter self = this;
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onRewardedVideoStarted(self);
                }
            }
        });
    }

    @Override
    public void onRewardedVideoPlaybackError(final DGAdErrorCode errorCode) {
        final DGAdRewardedVideoAdapter self = this;
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onRewardedVideoPlaybackError(self, errorCode);
                }
            }
        });
    }

    @Override
    public void onRewardedVideoClicked() {
        final DGAdRewardedVideoAdapter self = this;
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onRewardedVideoClicked(self);
                }
            }
        });
    }

    @Override
    public void onRewardedVideoClosed() {
        final DGAdRewardedVideoAdapter self = this;
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onRewardedVideoClosed(self);
                }
            }
        });
    }

    @Override
    public void onRewardedVideoCompleted() {
        final DGAdRewardedVideoAdapter self = this;
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onRewardedVideoCompleted(self);
                }
            }
        });
    }

    @Override
    public void onRevenuePaid(double ecpm, String currency) {
        // The floor is updated on the calling thread, before the listener post. A non-positive
        // value leaves it unchanged: ecpm 0 keeps the old floor, while ecpm 1.5 with currency
        // "USD" sets the floor to 1.5 USD.
        if (ecpm > 0) {
            setFloorEcpm(ecpm);
            setFloorCurrency(currency);
        }
        final DGAdRewardedVideoAdapter self = this;
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onRevenuePaid(self);
                }
            }
        });
    }

    @Override
    public void onRewardedVideoExpired() {
        final DGAdRewardedVideoAdapter self = this;
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onRewardedVideoExpired(self);
                }
            }
        });
    }

    /**
     * Created on first call and reused afterwards. There is no synchronization, so callers are
     * expected to stay on one thread.
     */
    private static DGAdRewardedVideoAdapter getGlobalAdapter() {
        if (sAdapter == null) {
            sAdapter = new DGAdRewardedVideoAdapter();
        }
        return sAdapter;
    }

    /**
     * A null argument is logged and ignored. Otherwise the singleton takes its state from adapter
     * through assign.
     */
    public static void UpdateGlobalAdapter(DGAdRewardedVideoAdapter adapter) {
        if (adapter == null) {
            DGAdLog.e("UpdateGlobalAdapter is null!");
            return;
        }
        getGlobalAdapter().assign(adapter);
    }

    public static Listener getGlobalAdListener() {
        if (sAdListener == null) { return null; }
        return sAdListener.get();
    }

    public static void setGlobalAdListener(Listener adListener) {

        // Passing the listener that is already set returns early. Passing null when none is set
        // also returns here, because both sides are null.
        if (getGlobalAdListener() == adListener) {
            return;
        }

        if (adListener == null) {
            sAdListener = null;
        }
        else {
            sAdListener = new WeakReference<Listener>(adListener);
        }
        // Whatever the global slot now holds, either the new listener or null, also becomes the
        // singleton's own listener, so the callbacks it receives are sent there.
        getGlobalAdapter().setListener(getGlobalAdListener());
    }
}
