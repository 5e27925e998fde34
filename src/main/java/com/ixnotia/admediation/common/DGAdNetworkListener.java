package com.ixnotia.admediation.common;

import android.net.NetworkInfo;

/**
 * Called from the connectivity receiver, on the main thread.
 */
public interface DGAdNetworkListener {
    /**
     * The active network changed; null when there is none.
     */
    void onNetworkStatusDidChange(NetworkInfo networkInfo);
}
