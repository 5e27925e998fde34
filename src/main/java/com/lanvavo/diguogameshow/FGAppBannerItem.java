package com.lanvavo.diguogameshow;

import android.text.TextUtils;

/**
 * One house-ad app shown in the banner: its name, descriptions and the local path of its icon.
 */
public class FGAppBannerItem {
    public String name;
    public String[] descriptions;
    public String localImagePath;

    /**
     * An item without a name counts as empty, whatever else it holds.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(name);
    }
}
