/*
 * Stand-in for the native library's house-ad list (see NativeLib): hands out its apps in turn.
 */
package nativelib;

import com.lanvavo.diguogameshow.FGAppNativeItem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FGAppNativeItem.class)
public class ShadowFGAppNativeItem {
    @Implementation
    protected static FGAppNativeItem getItem() {
        NativeLib.call("getItem");
        synchronized (NativeLib.houseAds) {
            if (NativeLib.houseAds.isEmpty()) {
                return null;
            }
            FGAppNativeItem item = NativeLib.houseAds.remove(0);
            NativeLib.houseAds.add(item);
            return item;
        }
    }
}
