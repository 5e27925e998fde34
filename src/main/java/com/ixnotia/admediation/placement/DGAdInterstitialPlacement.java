/*
 * Shows interstitials for one placement. Loaded network interstitials feed the placement's cache
 * through the adapter callbacks, and onInterstitialExpired hands stale ones back to the cache
 * manager. A show pops the best cached adapter, connects its callbacks to this placement and makes
 * it current. When nothing can be shown from the cache, the show falls back to the inherited MAX
 * path through showMaxAdOrFail. Dismissal clears the current adapter again.
 */
package com.ixnotia.admediation.placement;

import android.net.NetworkInfo;
import android.text.TextUtils;

import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.DGAdPlacement;
import com.ixnotia.admediation.adapter.DGAdInterstitialAdapter;
import com.ixnotia.admediation.common.DGAdNetwork;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.max.DGAdMaxAd;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdPlatform;

import java.util.Map;

/**
 * An interstitial placement: its own cache of network interstitials, with its MAX ad behind them.
 * A show takes the best cached ad, else the MAX ad when it is ready.
 */
public class DGAdInterstitialPlacement extends DGAdPlacement implements DGAdInterstitialAdapter.Listener {

    public DGAdInterstitialPlacement(String placement, String unitId, String amazonUnitId, boolean isVideoUnit, DGAdPlacementListener listener) {
        super(placement, listener);
        if (!TextUtils.isEmpty(unitId)) {
            // A MAX ad exists only for a non-empty unit id; otherwise maxAd is left as the
            // superclass set it.
            maxAd = new DGAdMaxAd(this, unitId, amazonUnitId, isVideoUnit);
        }
    }

    @Override
    public DGAdAdapter buildAdapter(String platform) {
        Map<String, Object> info = getPlatformInfo(platform);
        // Returns null when the configuration has no entry for this network.
        if (info == null) return null;
        return new DGAdInterstitialAdapter(platform, info, getAdtype(), this);
    }

    /**
     * Without a connection nothing is shown unless now is set.
     */
    @Override
    public void showAD(boolean now) {
        // When now is true, the connectivity check is skipped. When offline and now is false, the
        // cache is not touched, and false is passed on to the MAX path.
        boolean online = now || isConnected();
        // When show rejects the popped adapter (for example null, or not an interstitial), control
        // falls through to the MAX path.
        if (online && hasCached() && show(popCache())) return;
        showMaxAdOrFail(online);
    }

    @Override
    public void showADByPlatforms(long platforms) {
        if (show(popCache(platforms))) return;
        // MAX is allowed only when the mask includes AppLovin. Example: Admob|AppLovin is 1|1024 =
        // 1025, and 1025 & 1024 is not 0, so MAX may show.
        showMaxAdOrFail((platforms & DGAdPlatform.AppLovin.getValue()) != 0);
    }

    private boolean show(DGAdAdapter adapter) {
        if (!(adapter instanceof DGAdInterstitialAdapter)) return false;
        ((DGAdInterstitialAdapter) adapter).setListener(this);
        // Set as current before showAd, so callbacks fired while the ad shows refer to it.
        setCurrentAdapter(adapter);
        adapter.showAd();
        return true;
    }

    /**
     * Package-private and static so the rewarded video placement can use the same check. A null
     * network info counts as offline.
     */
    static boolean isConnected() {
        NetworkInfo info = DGAdNetwork.getInstance(DGAdUtils.getContext()).getNetworkInfo();
        return info != null && info.isConnected();
    }

    @Override
    public void onInterstitialStart(DGAdInterstitialAdapter instance) {
        mListener.onStartLoad(getAdtype(), getPlacement());
    }

    @Override
    public void onInterstitialLoaded(DGAdInterstitialAdapter instance) {
        onAdapterLoaded(instance);
    }

    @Override
    public void onInterstitialFailed(DGAdInterstitialAdapter instance, DGAdErrorCode errorCode) {
        onAdapterFailed(instance, errorCode);
    }

    @Override
    public void onInterstitialShown(DGAdInterstitialAdapter instance) {
        mListener.onPlacementImpression(this, instance.getAdInfo(), instance);
    }

    @Override
    public void onInterstitialClicked(DGAdInterstitialAdapter instance) {
        mListener.onPlacementClick(this, instance.getAdInfo(), instance);
    }

    @Override
    public void onInterstitialDismissed(DGAdInterstitialAdapter instance) {
        mListener.onPlacementDismissed(this, instance.getAdInfo());
        // Cleared after the dismissal is reported, so no adapter is current once the ad has
        // closed.
        setCurrentAdapter(null);
    }

    @Override
    public void onInterstitialExpired(DGAdInterstitialAdapter instance) {
        // An expired ad is handed to the cache manager only when one exists; otherwise the event
        // is dropped.
        if (getCacheMgr() != null) {
            getCacheMgr().onCacheExpired(instance);
        }
    }

    @Override
    public void onRevenuePaid(DGAdInterstitialAdapter instance) {
        mListener.onRevenuePaid(this, instance.getAdInfo(), instance);
    }
}
