/*
 * Answers isAdSupported by mapping a platform and ad type to an adapter class name, then checking
 * whether this class's loader can find that class. The check runs once per name. Pairs with no
 * mapping, such as a Facebook interstitial, return false without any lookup. Each answer, found or
 * not, is kept in a static map for the life of the process.
 */
package com.ixnotia.admediation.factory;

import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import java.util.HashMap;

/**
 * Tells whether the build holds the network adapter (custom event) for a platform and ad type.
 * The adapters are found by class name, as the other factories do.
 */
public class DGAdFactory {
    /**
     * Caches lookup results per class name, misses included.
     */
    private static HashMap<String, Boolean> sClassQuery = new HashMap<String, Boolean>();

    public static boolean isAdSupported(DGAdPlatform platform, DGAdType adType) {
        String className = getClassName(platform, adType);
        if (className == null) {
            return false;
        }
        if (!sClassQuery.containsKey(className)) {
            boolean implemented = false;
            try {
                // Passing false finds the class without initializing it, so the query runs none of
                // the adapter's static code.
                implemented = Class.forName(className, false, DGAdFactory.class.getClassLoader()) != null;
            } catch (ClassNotFoundException e) {
                // adapter class not bundled
            }
            sClassQuery.put(className, implemented);
        }
        return sClassQuery.get(className);
    }

    /**
     * Every banner-like type shares one class per platform through isBanner. adType must be
     * non-null for Admob and Facebook, since isBanner is called on it.
     */
    private static String getClassName(DGAdPlatform platform, DGAdType adType) {
        if (DGAdPlatform.Admob == platform) {
            if (adType.isBanner()) {
                return "com.ixnotia.admediation.GooglePlayServicesBanner";
            } else if (DGAdType.Interstitial == adType) {
                return "com.ixnotia.admediation.GooglePlayServicesInterstitial";
            } else if (DGAdType.RewardedVideo == adType) {
                return "com.ixnotia.admediation.GooglePlayServicesRewardedVideo";
            } else if (DGAdType.Native == adType) {
                return "com.ixnotia.admediation.natives.GooglePlayServicesNative";
            }
        } else if (DGAdPlatform.Facebook == platform) {
            if (adType.isBanner()) {
                return "com.ixnotia.admediation.FacebookBanner";
            } else if (DGAdType.RewardedVideo == adType) {
                return "com.ixnotia.admediation.FacebookRewardedVideo";
            } else if (DGAdType.Native == adType) {
                return "com.ixnotia.admediation.natives.FacebookNative";
            }
        }
        return null;
    }
}
