/*
 * Shows rewarded videos for one placement. Network adapters fill the placement's cache, and their
 * load results go through onAdapterLoaded and onAdapterFailed. A show pops the best cached video,
 * or falls back to the MAX ad when the cache gives nothing. While a video plays it is the current
 * adapter: impressions, clicks, completion (the reward) and revenue are passed to the listener. A
 * close or a playback error reports the outcome and then clears the current adapter.
 */
package com.ixnotia.admediation.placement;

import android.text.TextUtils;

import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.DGAdPlacement;
import com.ixnotia.admediation.adapter.DGAdRewardedVideoAdapter;
import com.ixnotia.admediation.max.DGAdMaxAd;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.ixnotia.admediation.type.DGAdPlatform;

import java.util.Map;

/**
 * A rewarded video placement: its own cache of network rewarded videos, with its MAX ad behind
 * them. A show takes the best cached ad, else the MAX ad when it is ready; a video played to its end
 * reports the reward.
 */
public class DGAdRewardedVideoPlacement extends DGAdPlacement implements DGAdRewardedVideoAdapter.Listener {

    public DGAdRewardedVideoPlacement(String placement, String unitId, String amazonUnitId, DGAdPlacementListener listener) {
        super(placement, listener);
        if (!TextUtils.isEmpty(unitId)) {
            // Always built as a video unit. A MAX ad exists only when the unit id is non-empty.
            maxAd = new DGAdMaxAd(this, unitId, amazonUnitId, true);
        }
    }

    @Override
    public DGAdAdapter buildAdapter(String platform) {
        Map<String, Object> info = getPlatformInfo(platform);
        // Returns null when the configuration has no entry for this network.
        if (info == null) return null;
        return new DGAdRewardedVideoAdapter(platform, info, getAdtype(), this);
    }

    /**
     * Without a connection nothing is shown unless now is set.
     */
    @Override
    public void showAD(boolean now) {
        // Uses the interstitial placement's connectivity check. When offline and now is false, the
        // cache is skipped and the MAX path is told it is offline.
        boolean online = now || DGAdInterstitialPlacement.isConnected();
        if (online && hasCached() && show(popCache())) return;
        showMaxAdOrFail(online);
    }

    @Override
    public void showADByPlatforms(long platforms) {
        if (show(popCache(platforms))) return;
        // MAX may show only when AppLovin's bit (1024) is set in the mask. Example: a mask of 1
        // (Admob only) gives 1 & 1024 = 0, so the MAX path gets false.
        showMaxAdOrFail((platforms & DGAdPlatform.AppLovin.getValue()) != 0);
    }

    private boolean show(DGAdAdapter adapter) {
        if (!(adapter instanceof DGAdRewardedVideoAdapter)) return false;
        ((DGAdRewardedVideoAdapter) adapter).setListener(this);
        // Made current before showAd, so the playback callbacks that follow refer to it.
        setCurrentAdapter(adapter);
        adapter.showAd();
        return true;
    }

    @Override
    public void onRewardedVideoStart() {
        mListener.onStartLoad(getAdtype(), getPlacement());
    }

    @Override
    public void onRewardedVideoLoadSuccess(DGAdRewardedVideoAdapter instance) {
        onAdapterLoaded(instance);
    }

    @Override
    public void onRewardedVideoLoadFailure(DGAdRewardedVideoAdapter instance, DGAdErrorCode errorCode) {
        onAdapterFailed(instance, errorCode);
    }

    @Override
    public void onRewardedVideoStarted(DGAdRewardedVideoAdapter instance) {
        mListener.onPlacementImpression(this, instance.getAdInfo(), instance);
    }

    @Override
    public void onRewardedVideoPlaybackError(DGAdRewardedVideoAdapter instance, DGAdErrorCode errorCode) {
        // A playback failure is reported as failed-to-play, and the adapter stops being current so
        // a later show can start fresh.
        mListener.onRewardedAdDidFailToPlay(this, instance.getAdInfo());
        setCurrentAdapter(null);
    }

    @Override
    public void onRewardedVideoClicked(DGAdRewardedVideoAdapter instance) {
        mListener.onPlacementClick(this, instance.getAdInfo(), instance);
    }

    @Override
    public void onRewardedVideoClosed(DGAdRewardedVideoAdapter instance) {
        mListener.onPlacementDismissed(this, instance.getAdInfo());
        setCurrentAdapter(null);
    }

    @Override
    public void onRewardedVideoCompleted(DGAdRewardedVideoAdapter instance) {
        // Completion, which grants the reward, is reported on its own; the close that follows
        // reports the dismissal.
        mListener.onRewardedAdPlayCompleted(this, instance.getAdInfo());
    }

    @Override
    public void onRevenuePaid(DGAdRewardedVideoAdapter instance) {
        mListener.onRevenuePaid(this, instance.getAdInfo(), instance);
    }

    @Override
    public void onRewardedVideoExpired(DGAdRewardedVideoAdapter instance) {
        // An expired video is handed to the cache manager only when one exists.
        if (getCacheMgr() != null) {
            getCacheMgr().onCacheExpired(instance);
        }
    }
}
