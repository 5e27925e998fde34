package com.ixnotia.admediation.factory;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.event.DGAdInterstitialCustomEvent;
import com.ixnotia.admediation.type.DGAdPlatform;

import java.lang.reflect.Constructor;

/**
 * Builds the interstitial custom event of a platform by reflection, so an adapter class left out of the
 * build only makes its platform unsupported.
 */
public class DGAdInterstitialFactory {

    /**
     * Maps only Admob; other platforms get null.
     */
    public static String getClassName(DGAdPlatform platform) {
        // Only Admob has a name. Facebook interstitials get null here, which matches DGAdFactory's
        // answer.
        String className = null;

        if (DGAdPlatform.Admob == platform) {
            className = "com.ixnotia.admediation.GooglePlayServicesInterstitial";
        }

        return className;
    }

    /**
     * Returns null for unmapped platforms or when the class is absent or of the wrong type.
     */
    public static DGAdInterstitialCustomEvent buildCustomEvent(DGAdPlatform platform) {
        String className = getClassName(platform);
        if (className == null) {
            return null;
        }

        try {
            // A class of the wrong type, one without a no-argument constructor, or an absent class
            // is logged and yields null.
            Constructor<? extends DGAdInterstitialCustomEvent> constructor = Class.forName(className).asSubclass(DGAdInterstitialCustomEvent.class).getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception exception) {
            DGAdLog.e("buildCustomEvent:%s", exception);
        }
        return null;
    }
}
