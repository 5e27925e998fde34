package com.ixnotia.admediation.placement;

import android.widget.RelativeLayout;

import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.DGAdPlacement;
import com.ixnotia.admediation.adapter.DGAdNativeAdapter;
import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.Map;

/**
 * A native placement: its own cache of network native ads. It hands out its best cached native ad,
 * marked in use until destroyNativeAd releases it (an earlier one may still be on screen), and keeps
 * the layout the native ad is to take.
 */
public class DGAdNativePlacement extends DGAdPlacement implements DGAdNativeAdapter.Listener {
    private RelativeLayout.LayoutParams mLayoutParams;

    public DGAdNativePlacement(String name, DGAdPlacementListener listener) {
        super(name, listener);
    }

    /**
     * Releases a native ad handed out by getNativeAd once it is no longer shown.
     */
    public static void destroyNativeAd(DGAdNativeAdapter adapter) {
        // Clears the mark getNativeAd set, then invalidates the adapter.
        DGAdAdapter.setIsInUse(adapter, false);
        adapter.invalidate();
    }

    @Override
    public DGAdAdapter buildAdapter(String platform) {
        Map<String, Object> info = getPlatformInfo(platform);
        if (info == null) return null;
        return new DGAdNativeAdapter(platform, info, getAdtype(), this);
    }

    public DGAdNativeAdapter getNativeAd() {
        // Null when the cache is empty or the popped adapter is not a native ad.
        DGAdAdapter adapter = hasCached() ? popCache() : null;
        if (!(adapter instanceof DGAdNativeAdapter)) return null;
        // Marked in use while the caller holds it; only destroyNativeAd clears the mark.
        DGAdAdapter.setIsInUse(adapter, true);
        return (DGAdNativeAdapter) adapter;
    }

    public void setLayoutParams(RelativeLayout.LayoutParams params) {
        mLayoutParams = params;
    }

    @Override
    public void onNativeAdLoadSuccess(DGAdNativeAdapter adapter) {
        onAdapterLoaded(adapter);
    }

    @Override
    public void onNativeAdLoadFailure(DGAdNativeAdapter adapter, DGAdErrorCode errorCode) {
        onAdapterFailed(adapter, errorCode);
    }

    @Override
    public void onNativeAdImpression(DGAdNativeAdapter adapter) {
        mListener.onPlacementImpression(this, adapter.getAdInfo(), adapter);
    }

    @Override
    public void onNativeAdClicked(DGAdNativeAdapter adapter) {
        mListener.onPlacementClick(this, adapter.getAdInfo(), adapter);
    }
}
