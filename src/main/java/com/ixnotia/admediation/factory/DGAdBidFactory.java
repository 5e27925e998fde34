/*
 * Maps an ad platform to an adapter class name and uses reflection to check for that adapter and
 * create it as a DGAdBidCustomEvent. Only Facebook has a class name here; every other platform
 * yields null, so isAdSupported returns false and buildCustomEvent returns null.
 */
package com.ixnotia.admediation.factory;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.event.DGAdBidCustomEvent;
import com.ixnotia.admediation.type.DGAdPlatform;

import java.lang.reflect.Constructor;

public class DGAdBidFactory {

    public static boolean isAdSupported(DGAdPlatform platform) {
        String className = getPlatformClassName(platform);

        if (className != null) {
            return isImplemented(className);
        }

        return false;
    }

    public static String getPlatformClassName(DGAdPlatform platform) {
        String className = null;

        if (DGAdPlatform.Facebook == platform) {
            className = "com.ixnotia.admediation.bid.FacebookEvent";
        }

        return className;
    }

    public static boolean isImplemented(String className) {
        boolean implemented = false;

        try {
            // forName either returns a class or throws, so reaching the assignment means the class
            // was found.
            Class<? extends DGAdBidCustomEvent> clazz = Class.forName(className).asSubclass(DGAdBidCustomEvent.class);
            implemented = (clazz != null);
        } catch (ClassNotFoundException e) {
            // adapter class not bundled
        }

        return implemented;
    }

    public static DGAdBidCustomEvent buildCustomEvent(DGAdPlatform platform) {
        DGAdBidCustomEvent customEvent = null;

        String className = getPlatformClassName(platform);

        if (className == null) {
            return customEvent;
        }

        try {
            Constructor<? extends DGAdBidCustomEvent> constructor = Class.forName(className).asSubclass(DGAdBidCustomEvent.class).getDeclaredConstructor();
            // setAccessible lets a private or package-private no-argument constructor be invoked.
            constructor.setAccessible(true);
            customEvent = constructor.newInstance();
        } catch (Exception exception) {
            DGAdLog.e("buildCustomEvent:%s", exception);
        }

        return customEvent;
    }

}
