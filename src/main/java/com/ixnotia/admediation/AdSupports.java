package com.ixnotia.admediation;

import android.content.Context;

import com.facebook.ads.AudienceNetworkAds;

/**
 * Helpers the network custom events share.
 */
public class AdSupports {

    /**
     * Initialises the Audience Network SDK the first time a Facebook ad is about to be made.
     */
    public static void checkFacebookInit(Context context) {
        // Initialisation runs only while the SDK reports it is not initialised, so repeated calls
        // cost little.
        if (!AudienceNetworkAds.isInitialized(context)) {
            AudienceNetworkAds.initialize(context);
        }
    }
}
