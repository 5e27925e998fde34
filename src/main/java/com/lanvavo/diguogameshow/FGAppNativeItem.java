package com.lanvavo.diguogameshow;

import android.text.TextUtils;

/**
 * One house-ad app shown as a native ad: its texts, the local path of its image, and the tag,
 * package and store link the native library reports presentations and clicks with.
 */
public class FGAppNativeItem {
    public String name;
    public String button;
    public String description;
    public String localImagePath;
    /**
     * The tag is reported together with appPackage and storeURL when a presentation or click is
     * reported.
     */
    public int tag;
    public String appPackage;
    public String storeURL;

    /**
     * Only the name decides emptiness; a store link is checked separately by isValid.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(name);
    }

    /**
     * Only an item with a store link can be presented and clicked through.
     */
    public boolean isValid() {
        return !isEmpty() && !TextUtils.isEmpty(storeURL);
    }

    /**
     * The next item to show from the native library's house-ad list, or null.
     */
    public static native FGAppNativeItem getItem();
}
