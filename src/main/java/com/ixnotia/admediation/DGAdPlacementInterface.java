package com.ixnotia.admediation;

import com.ixnotia.admediation.common.DGAdTimer;

/**
 * What a placement offers: the subclasses of DGAdPlacement show and hide their ads and build the
 * network adapter for a platform key of the ecpm config.
 */
public interface DGAdPlacementInterface {
    void showAD(boolean now);

    /**
     * Takes a long mask, the same form as the cache's platform queries.
     */
    void showADByPlatforms(long platforms);

    void hideAD();

    DGAdAdapter buildAdapter(String platformId);

    void onRefresh(DGAdTimer timer);
}
