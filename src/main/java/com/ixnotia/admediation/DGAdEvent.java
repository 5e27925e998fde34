package com.ixnotia.admediation;

import com.ixnotia.admediation.type.DGAdType;

/**
 * An "ad did load" event posted from outside the waterfall (for example by an ad network). The
 * manager hands it to the placements of the same ad type (DGAdPlacement.onAdDidLoadEvent).
 */
public class DGAdEvent {
    private final DGAdType mAdType;

    public DGAdEvent(DGAdType adType) {
        mAdType = adType;
    }

    public DGAdType getAdType() {
        return mAdType;
    }
}
