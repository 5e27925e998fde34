/*
 * Stand-in for the native library's MeltenoGameShow part (see NativeLib): loading, start (which
 * downloads the house-ad list), pending values and the house-ad reports.
 */
package nativelib;

import android.content.Context;

import com.lanvavo.diguogameshow.MeltenoGameShow;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(MeltenoGameShow.class)
public class ShadowMeltenoGameShow {
    /** Values passed with pending(key, value), the last per key. */
    public static final Map<String, String> pending = new ConcurrentHashMap<>();

    @Implementation
    protected static void loadLibrary() {
        NativeLib.loaded = true;
    }

    @Implementation
    protected static boolean nativeInit(Context context) {
        NativeLib.call("init", context.getPackageName());
        NativeLib.context = context;
        ShadowFGAppNativeItem.load();
        return true;
    }

    @Implementation
    protected static void pending(String key, String value) {
        NativeLib.call("pending", key, value);
        pending.put(key, value);
    }

    @Implementation
    protected static boolean hasNative() {
        NativeLib.call("hasNative");
        return !NativeLib.houseAds.isEmpty();
    }

    @Implementation
    protected static void setBannerIsClicked() {
        NativeLib.call("setBannerIsClicked");
    }

    @Implementation
    protected static void setNativeIsPresented(int tag, String appPackage, String storeURL, String token) {
        NativeLib.call("setNativeIsPresented", tag, appPackage, storeURL, token);
    }

    @Implementation
    protected static void setNativeIsClicked(int tag, String appPackage, String storeURL, String token) {
        NativeLib.call("setNativeIsClicked", tag, appPackage, storeURL, token);
    }
}
