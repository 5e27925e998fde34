/*
 * Stand-in for PubMatic OpenWrap's POBApplicationInfo: the app's store URL.
 */
package com.pubmatic.sdk.common.models;

import java.net.URL;

public class POBApplicationInfo {
    private URL mStoreURL;

    public void setStoreURL(URL storeURL) {
        mStoreURL = storeURL;
    }

    public URL getStoreURL() {
        return mStoreURL;
    }
}
