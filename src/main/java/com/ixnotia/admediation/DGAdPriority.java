package com.ixnotia.admediation;

import org.json.JSONObject;

/**
 * One entry of a placement's per-country list ("countries": {"<cc>"|"all": [{"platform": "admob_0"}, ...]}).
 */
public class DGAdPriority {
    private String mPlatformId = "";

    /**
     * json may be null (a list element that is not an object): the platform id is then empty.
     */
    public static DGAdPriority build(JSONObject json) {
        DGAdPriority priority = new DGAdPriority();
        if (json != null) {
            // A missing "platform" key also gives "", so getPlatformId never returns null.
            priority.mPlatformId = json.optString(DGAdConfig.PLACEMENT_COUNTRY_PLATFORM, "");
        }
        return priority;
    }

    public String getPlatformId() {
        return mPlatformId;
    }
}
