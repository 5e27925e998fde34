package com.ixnotia.admediation;

import com.ixnotia.admediation.type.DGAdErrorCode;

/**
 * A group of platforms that a cache manager runs to keep ads cached (DGAdCacheGroup, DGAdXCacheGroup).
 */
public interface IAdGroup {
    /**
     * Callbacks a group uses to get a platform's adapter and to report how each request ended.
     */
    interface Listener {
        DGAdAdapter adapterForPlatform(String platformId);

        void onRequestLoaded(DGAdRequest request);

        void onRequestFailedToLoad(DGAdRequest request, DGAdErrorCode error);
    }

    boolean isRunning();

    boolean hasCached();

    void launch();

    void pause();

    void resume();

    void stop();

    void invalidate();

    String[] getPlatforms();
}
