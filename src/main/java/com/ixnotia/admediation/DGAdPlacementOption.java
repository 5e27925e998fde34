package com.ixnotia.admediation;

import org.json.JSONObject;

/**
 * A placement's "options" object of the ecpm config: {"refresh_time": secs, "launch_delay": ms,
 * "schedule_interval": ms, "subs_max_presents": n, "subs_limit_secs": secs, "subs_discount": x}.
 */
public class DGAdPlacementOption {
    private static final long DEF_SCHEDULE_INTERVAL = 1500;

    private JSONObject mJson;

    public static DGAdPlacementOption build(JSONObject json) {
        DGAdPlacementOption option = new DGAdPlacementOption();
        option.mJson = (json != null) ? json : new JSONObject();
        return option;
    }

    /**
     * The banner refresh period in ms (from "refresh_time" in seconds, DGAdPlacement.DEF_REFRESH_SECS
     * when missing); 0 = no refresh.
     */
    public long getRefreshInterval() {
        // Example: "refresh_time": 30 gives 30000 ms; 0 gives 0, no refresh.
        return mJson.optLong("refresh_time", DGAdPlacement.DEF_REFRESH_SECS) * 1000;
    }

    public long getLaunchDelay() {
        return mJson.optLong("launch_delay", 0);
    }

    public long getSchedualInterval() {
        // 1500 ms when the key is missing.
        return mJson.optLong("schedule_interval", DEF_SCHEDULE_INTERVAL);
    }

    public int getSubsMaxPresents() {
        return mJson.optInt("subs_max_presents", 0);
    }

    /**
     * The subs present window in ms (from "subs_limit_secs" in seconds), as DGAdPlacement compares
     * it with a millisecond difference.
     */
    public long getSubsLimitMs() {
        // Example: 60 gives 60000 ms; 0 when the key is missing.
        return mJson.optLong("subs_limit_secs", 0) * 1000;
    }

    public double getSubsDiscount() {
        // 1.0 when the key is missing.
        return mJson.optDouble("subs_discount", 1.0);
    }
}
