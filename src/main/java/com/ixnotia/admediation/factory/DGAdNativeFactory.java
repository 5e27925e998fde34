/*
 * Resolves native-ad adapter classes for Admob and Facebook by name and creates them through
 * reflection as DGAdNativeCustomEvent instances. isImplemented reports whether an adapter class
 * can be loaded and caches each answer by class name in a static map, so later lookups skip
 * reflection.
 */
package com.ixnotia.admediation.factory;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.event.DGAdNativeCustomEvent;
import com.ixnotia.admediation.type.DGAdPlatform;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class DGAdNativeFactory {
    /**
     * A cache keyed by class name; a stored false means the class was not found on an earlier
     * lookup, and that lookup is not retried.
     */
    private static HashMap<String, Boolean> sClassQuery = new HashMap<String, Boolean>();

    public static String getClassName(DGAdPlatform platform) {
        String className = null;

        if (DGAdPlatform.Admob == platform) {
            className = "com.ixnotia.admediation.natives.GooglePlayServicesNative";
        }else if(DGAdPlatform.Facebook == platform){
            className = "com.ixnotia.admediation.natives.FacebookNative";
        }

        return className;
    }

    public static DGAdNativeCustomEvent buildCustomEvent(DGAdPlatform platform) {
        DGAdNativeCustomEvent customEvent = null;

        String className = getClassName(platform);

        // Platforms other than Admob and Facebook have no class name, so the method returns null
        // without using reflection.
        if (className == null) {
            return customEvent;
        }

        try {
            Constructor<? extends DGAdNativeCustomEvent> constructor = Class.forName(className).asSubclass(DGAdNativeCustomEvent.class).getDeclaredConstructor();
            constructor.setAccessible(true);
            customEvent = constructor.newInstance();
        } catch (Exception exception) {
            DGAdLog.e("buildCustomEvent:%s", exception);
        }

        return customEvent;
    }

    public static boolean isImplemented(String className) {
        if(sClassQuery.containsKey(className))
        {
            return sClassQuery.get(className);
        }

        boolean implemented = false;

        try {
            Class<? extends DGAdNativeCustomEvent> clazz = Class.forName(className).asSubclass(DGAdNativeCustomEvent.class);
            implemented = (clazz != null);
        } catch (ClassNotFoundException e) {
            // adapter class not bundled
        }

        // Both outcomes are cached, so a missing adapter is looked up only once.
        sClassQuery.put(className,implemented);

        return implemented;
    }
}
