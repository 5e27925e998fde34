/*
 * Stand-in for the native library's house-ad list (see NativeLib): downloads it from the config
 * server (path /houseads.json, an array of the items' fields) and hands out its apps in turn.
 */
package nativelib;

import com.lanvavo.diguogameshow.FGAppNativeItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(FGAppNativeItem.class)
public class ShadowFGAppNativeItem {
    /** Downloads the list in the background; a list that arrives replaces the one held, else it stays. */
    static void load() {
        new Thread(() -> {
            String data = NativeLib.fetch("/houseads.json");
            if (data == null) {
                return;
            }
            try {
                JSONArray list = new JSONArray(data);
                List<FGAppNativeItem> items = new ArrayList<>();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject app = list.getJSONObject(i);
                    FGAppNativeItem item = new FGAppNativeItem();
                    item.name = app.optString("name");
                    item.button = app.optString("button");
                    item.description = app.optString("description");
                    item.tag = app.optInt("tag");
                    item.appPackage = app.optString("appPackage");
                    item.storeURL = app.optString("storeURL");
                    items.add(item);
                }
                synchronized (NativeLib.houseAds) {
                    NativeLib.houseAds.clear();
                    NativeLib.houseAds.addAll(items);
                }
            } catch (JSONException e) {
                // not a list: the one held stays
            }
        }, "houseads").start();
    }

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
