package com.ixnotia.admediation;

import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.type.DGAdCacheGroupGrade;
import com.ixnotia.admediation.type.DGAdType;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One placement of the ecpm config (or its "subs" part), parsed:
 * "platforms" ({"admob_0": {"platform_id": "...", "ecpm": floor, ...}}), "countries" (the platforms
 * a country may use, in order), "strategies" (DGAdStrategy), "bids" (platforms asked for a bid) and "options"
 * (DGAdPlacementOption). A platform takes part only when it is in "platforms" (after the version
 * filters of DGAdConfig), listed for the country, and supported by the build (DGAdFactory).
 */
public class DGAdPlacementData {
    public static final String PLATFORM_ECPM = "ecpm";

    private JSONObject mJson;
    private DGAdType mAdType;
    private boolean mIsSubs;
    private JSONObject mPlatforms;
    private String[] mBids;
    private DGAdPlacementOption mOption;
    private DGAdPriority[] mPriorities;
    private DGAdStrategy[] mStrategies;

    public static DGAdPlacementData build(JSONObject json, DGAdType adType, boolean isSubs) {
        DGAdPlacementData data = new DGAdPlacementData();
        data.mJson = json;
        data.mAdType = adType;
        data.mIsSubs = isSubs;
        data.mPlatforms = json.optJSONObject(DGAdConfig.PLACEMENT_PLATFORMS);
        // A missing "platforms" becomes empty, so every later has() is false and no platform takes
        // part.
        if (data.mPlatforms == null) {
            data.mPlatforms = new JSONObject();
        }
        data.mOption = DGAdPlacementOption.build(json.optJSONObject(DGAdConfig.PLACEMENT_OPTIONS));
        List<String> bids = new ArrayList<>();
        JSONArray bidding = json.optJSONArray(DGAdConfig.PLACEMENT_BIDDING);
        for (int i = 0; bidding != null && i < bidding.length(); i++) {
            // A bidder is kept only when it is configured, in the order of "bids".
            if (data.mPlatforms.has(bidding.optString(i))) {
                bids.add(bidding.optString(i));
            }
        }
        data.mBids = bids.toArray(new String[0]);

        JSONArray countryPlatforms = null;
        if (json.has(DGAdConfig.PLACEMENT_COUNTRIES)) {
            String country = DGAdUtils.getCountryCode();
            // Country codes are matched in lower case; an unknown country is passed as the empty
            // string.
            countryPlatforms = DGAdConfig.getCountryPlatforms(json, country == null ? "" : country.toLowerCase());
        }
        List<DGAdPriority> priorities = new ArrayList<>();
        for (DGAdPriority priority : DGAdConfig.toPriorities(countryPlatforms, adType)) {
            // Drops listed platforms with no config entry, so every priority has one.
            if (data.mPlatforms.has(priority.getPlatformId())) {
                priorities.add(priority);
            }
        }
        data.mPriorities = priorities.toArray(new DGAdPriority[0]);
        // The strategies are built only against the platforms left after these filters.
        List<String> available = Arrays.asList(DGAdConfig.getPlatforms(data.mPriorities));

        List<DGAdStrategy> strategies = new ArrayList<>();
        JSONArray array = json.optJSONArray(DGAdConfig.PLACEMENT_STRATEGIES);
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject strategy = array.optJSONObject(i);
            if (strategy != null) {
                strategies.add(DGAdStrategy.build(strategy, available));
            }
        }
        data.mStrategies = strategies.toArray(new DGAdStrategy[0]);
        return data;
    }

    public DGAdType getAdType() {
        return mAdType;
    }

    public boolean isSubs() {
        return mIsSubs;
    }

    public boolean hasBidding() {
        return mBids.length > 0;
    }

    /**
     * The configured platforms listed under "bids": ["facebook_0", ...].
     */
    public String[] getBids() {
        return mBids;
    }

    public JSONObject getPlatforms() {
        return mPlatforms;
    }

    public DGAdPlacementOption getOption() {
        return mOption;
    }

    public DGAdPriority[] getPriorities() {
        return mPriorities;
    }

    public DGAdStrategy[] getStrategies() {
        return mStrategies;
    }

    /**
     * The platform's config entry as a new map (the adapters read their network ids from it), or
     * null when the platform is not configured.
     */
    public Map<String, Object> getPlatformInfo(String platformId) {
        JSONObject platform = mPlatforms.optJSONObject(platformId);
        if (platform == null) {
            return null;
        }
        Map<String, Object> info = new HashMap<>();
        Iterator<String> keys = platform.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Values stay as the JSON parser gave them (strings, numbers, nested objects), not
            // converted.
            info.put(key, platform.opt(key));
        }
        return info;
    }

    /**
     * The network unit id of a platform key ("admob_0" → its "platform_id"), or null.
     */
    public String getSdkId(String platformId) {
        JSONObject platform = mPlatforms.optJSONObject(platformId);
        if (platform == null) {
            return null;
        }
        // The field that holds the unit id depends on the network the key names.
        String key = DGAdConfig.getSdkPlacmentKey(DGAdConfig.getAdPlatform(platformId));
        return platform.optString(key, null);
    }

    /**
     * The platform key for a platform key or a network unit id, or null.
     */
    public String getPlatformId(String platformOrSdkId) {
        // A platform key wins over a network unit id with the same text.
        if (mPlatforms.has(platformOrSdkId)) {
            return platformOrSdkId;
        }
        // Otherwise the first key, in JSON order, whose unit id equals the argument.
        Iterator<String> keys = mPlatforms.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (platformOrSdkId != null && platformOrSdkId.equals(getSdkId(key))) {
                return key;
            }
        }
        return null;
    }

    /**
     * The platform's floor eCPM, 0 when it has none.
     */
    public double getPrice(String platformId) {
        JSONObject platform = mPlatforms.optJSONObject(platformId);
        return (platform != null) ? platform.optDouble(PLATFORM_ECPM, 0) : 0;
    }

    /**
     * The lowest floor eCPM among the configured platforms that the grade's strategies list: an ad
     * paying at least this much belongs to the grade. 0 when the grade has no such platform.
     */
    public double getFloorPrice(DGAdCacheGroupGrade grade) {
        // -1 marks "none found yet", since a configured floor may itself be 0.
        double floor = -1;
        JSONArray array = mJson.optJSONArray(DGAdConfig.PLACEMENT_STRATEGIES);
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            // Rebuilt from the JSON with null for the available list, unlike build above.
            DGAdStrategy strategy = (json != null) ? DGAdStrategy.build(json, null) : null;
            if (strategy == null || strategy.getGrade() != grade) {
                continue;
            }
            for (String platform : strategy.getPlatforms()) {
                // Example: a grade listing admob_0 at 2.5 and facebook_0 at 1.0 gives 1.0; an
                // unconfigured platform is skipped.
                if (mPlatforms.has(platform) && (floor < 0 || getPrice(platform) < floor)) {
                    floor = getPrice(platform);
                }
            }
        }
        // Turns the -1 of no match into 0.
        return Math.max(floor, 0);
    }
}
