/*
 * Loads two JSON ad configurations, "MAX" and eCPM, through one DGAdJson loader each. A loader can
 * fall back to a bundled asset, which is decrypted first when a crypto is set. When eCPM data
 * arrives from cache or network, entries whose app-version range matches are merged into each
 * placement's platforms. Floor prices for the interstitial and rewarded "_0" placements are then
 * rebuilt into a map keyed by type and grade. Static helpers convert between enums and config
 * strings, split placement keys of the form "<name>_<n>" and build priority arrays. The shared
 * singleton keeps one listener, which each async call replaces.
 */
package com.ixnotia.admediation;

import android.content.Context;
import android.text.TextUtils;

import com.ixnotia.admediation.common.DGAdAssert;
import com.ixnotia.admediation.common.DGAdFileHelper;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.factory.DGAdFactory;
import com.ixnotia.admediation.type.DGAdCacheGroupGrade;
import com.ixnotia.admediation.type.DGAdCacheStrategy;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared through getInstance. It receives DGAdJson callbacks for both of its loaders and tells
 * them apart by reference against maxConfig and ecpmConfig.
 */
public class DGAdConfig implements DGAdJson.Listener {
    /**
     * Gets one callback per loader after each network response, whether or not it failed. On
     * success, onEcpmConfigLoaded fires only after filters and floor prices have been refreshed.
     */
    public interface Listener {
        void onMaxConfigLoaded(DGAdConfig config);

        void onEcpmConfigLoaded(DGAdConfig config);
    }

    /**
     * Ad type names as they appear before the last underscore of placement keys such as
     * "banner_0". getAdType matches them ignoring case; note that interstitial is "fullscreen".
     */
    public static final String AD_TYPE_BANNER = "banner";
    public static final String AD_TYPE_HBANNER = "hbanner";
    public static final String AD_TYPE_BBANNER = "bbanner";
    public static final String AD_TYPE_INTERSTITIAL = "fullscreen";
    public static final String AD_TYPE_REWARDEDVIDEO = "rewardedvideo";
    public static final String AD_TYPE_NATIVE = "native";

    /**
     * The %s slots are filled by getMaxUrl with the package name and by getEcpmUrl with the
     * package name and the lower-cased country code.
     */
    private static final String ECPM_CONFIG = "ecpm.json";
    private static final String ECPM_URL = "https://config.example/config/ecpm_bid2?package=%s&country=%s";
    private static final String MAX_CONFIG = "MAX.json";
    private static final String MAX_TEST_URL = "http://192.168.110.31/ad/MAX/%s.json";
    private static final String MAX_URL = "https://res.example/ads/MAX/%s.json";

    /**
     * Network names used as key prefixes inside a placement's platforms object; getPlatform looks
     * for keys starting with one of these followed by an underscore.
     */
    public static final String PLATFORM_ADMOB = "adsense";
    public static final String PLATFORM_FACEBOOK = "facebook";
    public static final String PLATFORM_GOOGLE_AD_MANAGER = "google ad manager";
    public static final String PLATFORM_AMAZON = "amazon";
    public static final String PLATFORM_CHARTBOOST = "chartboost";
    public static final String PLATFORM_UNITY = "unity";
    public static final String PLATFORM_IRONSOURCE = "ironsource";
    public static final String PLATFORM_VUNGLE = "vungle";
    public static final String PLATFORM_TAPJOY = "tapjoy";
    public static final String PLATFORM_ADCOLONY = "adcolony";
    public static final String PLATFORM_APPLOVIN = "applovin";
    public static final String PLATFORM_PANGLE = "pangle";
    public static final String PLATFORM_MINTEGRAL = "mintegral";
    public static final String PLATFORM_FYBER = "fyber";
    public static final String PLATFORM_INMOBI = "inmobi";
    public static final String PLATFORM_VERVE = "verve";
    public static final String PLATFORM_SMAATO = "smaato";
    public static final String PLATFORM_PUBMATIC = "pubmatic";
    public static final String PLATFORM_YANDEX = "yandex";
    public static final String PLATFORM_BIGO = "bigoads";
    public static final String PLATFORM_BIDMACHINE = "bidmachine";

    public static final String PLATFORM_PLACEMENT_ID = "platform_placement_id";
    public static final String PLATFORM_APP_ID = "platform_app_id";
    public static final String PLATFORM_APP_KEY = "platform_app_key";
    public static final String PLATFORM_UNIT_ID = "platform_ad_unit_id";

    /**
     * Both loaders are created on the first async call and reused after that. getMaxConfig and
     * getEcpmConfig expect async to have run first.
     */
    private DGAdJson ecpmConfig;
    private DGAdJson maxConfig;
    private static DGAdConfig instance;
    private Listener listener;
    /**
     * Filled by updateFloorPrices, keyed by ad type and then cache grade. Only Interstitial and
     * RewardedVideo ever get entries.
     */
    private Map<DGAdType, Map<DGAdCacheGroupGrade, Double>> floorPrices;

    /**
     * The reverse of the names matched by getAdType. Types without a name here, such as Unknown,
     * are logged and give null, so callers building keys from the result must check for null.
     */
    public static String adTypeToString(DGAdType type) {
        switch (type) {
            case Banner:
                return AD_TYPE_BANNER;
            case Hbanner:
                return AD_TYPE_HBANNER;
            case Bbanner:
                return AD_TYPE_BBANNER;
            case Interstitial:
                return AD_TYPE_INTERSTITIAL;
            case RewardedVideo:
                return AD_TYPE_REWARDEDVIDEO;
            case Native:
                return AD_TYPE_NATIVE;
            default:
                DGAdLog.e("不支持的广告类型 %s", type);
                return null;
        }
    }

    /**
     * Unlisted platforms give an empty string rather than null. getPlatform then searches with the
     * bare prefix "_".
     */
    public static String platformToString(DGAdPlatform platform) {
        switch (platform) {
            case Admob:
                return PLATFORM_ADMOB;
            case Facebook:
                return PLATFORM_FACEBOOK;
            case GoogleAdManager:
                return PLATFORM_GOOGLE_AD_MANAGER;
            case Amazon:
                return PLATFORM_AMAZON;
            case Chartboost:
                return PLATFORM_CHARTBOOST;
            case Unity:
                return PLATFORM_UNITY;
            case IronSource:
                return PLATFORM_IRONSOURCE;
            case Vungle:
                return PLATFORM_VUNGLE;
            case Tapjoy:
                return PLATFORM_TAPJOY;
            case Adcolony:
                return PLATFORM_ADCOLONY;
            case AppLovin:
                return PLATFORM_APPLOVIN;
            case Pangle:
                return PLATFORM_PANGLE;
            case Mintegral:
                return PLATFORM_MINTEGRAL;
            case Fyber:
                return PLATFORM_FYBER;
            case InMobi:
                return PLATFORM_INMOBI;
            case Verve:
                return PLATFORM_VERVE;
            case Smaato:
                return PLATFORM_SMAATO;
            case PubMatic:
                return PLATFORM_PUBMATIC;
            case Yandex:
                return PLATFORM_YANDEX;
            case BigoAds:
                return PLATFORM_BIGO;
            case Bidmachine:
                return PLATFORM_BIDMACHINE;
            default:
                return "";
        }
    }

    /**
     * Lower-cases the input and tests substrings in a fixed order, so the first match wins. A name
     * containing both "admob" and "google" yields Admob, because that test runs before the
     * "google" one, and "google ad manager" yields GoogleAdManager. Anything unmatched gives
     * Unknown.
     */
    public static DGAdPlatform stringToPlatform(String str){
        String platform = str.toLowerCase();
        if (platform.contains("adsense") || platform.contains("admob")) {
            return DGAdPlatform.Admob;
        } else if (platform.contains("facebook") || platform.contains("meta")) {
            return DGAdPlatform.Facebook;
        } else if (platform.contains("google")) {
            return DGAdPlatform.GoogleAdManager;
        } else if (platform.contains("amazon")) {
            return DGAdPlatform.Amazon;
        } else if (platform.contains("chartboost")) {
            return DGAdPlatform.Chartboost;
        } else if (platform.contains("unity")) {
            return DGAdPlatform.Unity;
        } else if (platform.contains("ironsource")) {
            return DGAdPlatform.IronSource;
        } else if (platform.contains("vungle") || platform.contains("liftoff monetize")) {
            return DGAdPlatform.Vungle;
        } else if (platform.contains("tapjoy")) {
            return DGAdPlatform.Tapjoy;
        } else if (platform.contains("adcolony")) {
            return DGAdPlatform.Adcolony;
        } else if (platform.contains("applovin") || platform.equalsIgnoreCase("APPLOVIN_EXCHANGE")) {
            return DGAdPlatform.AppLovin;
        } else if (platform.contains("pangle") || platform.contains("toutiao")) {
            return DGAdPlatform.Pangle;
        } else if (platform.contains("mintegral")) {
            return DGAdPlatform.Mintegral;
        } else if (platform.contains("dt exchange") || platform.contains("fyber")) {
            return DGAdPlatform.Fyber;
        } else if (platform.contains("inmobi") || platform.equalsIgnoreCase("InMobi")) {
            return DGAdPlatform.InMobi;
        } else if (platform.contains("verve")) {
            return DGAdPlatform.Verve;
        } else if (platform.contains("smaato")) {
            return DGAdPlatform.Smaato;
        } else if (platform.contains("pubmatic")) {
            return DGAdPlatform.PubMatic;
        } else if (platform.contains("bigoads")) {
            return DGAdPlatform.BigoAds;
        } else if (platform.contains("bidmachine")) {
            return DGAdPlatform.Bidmachine ;
        } else if (platform.contains("yandex")) {
            return DGAdPlatform.Yandex;
        }
        return DGAdPlatform.Unknown;
    }

    /**
     * Name of the field inside a network's entry that holds its placement identifier. Some
     * networks share a field name: Admob and AppLovin both use platform_id.
     */
    public static final String PLACEMENT_ID_DEFAULT = "platform_placement_id";
    public static final String PLACEMENT_ID_ADCOLONY = "platform_zone_id";
    public static final String PLACEMENT_ID_ADMOB = "platform_id";
    public static final String PLACEMENT_ID_APPLOVIN = "platform_id";
    public static final String PLACEMENT_ID_CHARTBOOST = "platform_ad_loc";
    public static final String PLACEMENT_ID_PANGLE = "platform_slot_id";
    public static final String PLACEMENT_ID_UNITY = "platform_zone_id";

    /**
     * Any network not listed falls back to platform_placement_id.
     */
    public static String getSdkPlacmentKey(DGAdPlatform platform) {
        switch (platform) {
            case Admob:
            case AppLovin:
                return PLACEMENT_ID_ADMOB;
            case Adcolony:
                return PLACEMENT_ID_ADCOLONY;
            case Unity:
                return PLACEMENT_ID_UNITY;
            case Chartboost:
                return PLACEMENT_ID_CHARTBOOST;
            case Pangle:
                return PLACEMENT_ID_PANGLE;
            default:
                return PLACEMENT_ID_DEFAULT;
        }
    }

    /**
     * Keys read inside each placement object of the eCPM config.
     */
    public static final String PLACEMENT_COUNTRIES = "countries";
    public static final String PLACEMENT_COUNTRY_PLATFORM = "platform";
    public static final String PLACEMENT_PLATFORMS = "platforms";
    public static final String PLACEMENT_BIDDING = "bids";
    public static final String PLACEMENT_SUBS = "subs";
    public static final String PLACEMENT_OPTIONS = "options";
    public static final String PLACEMENT_STRATEGIES = "strategies";
    /**
     * Cache strategy kept on the singleton; it is Min until setStrategy is called.
     */
    private DGAdCacheStrategy strategy = DGAdCacheStrategy.Min;

    public DGAdCacheStrategy getStrategy() {
        return strategy;
    }

    public void setStrategy(DGAdCacheStrategy strategy) {
        this.strategy = strategy;
    }

    /**
     * Takes the text before the last underscore and compares it ignoring case. For example,
     * "rewardedvideo_2" gives RewardedVideo, "hbanner_x_1" leaves "hbanner_x" and gives Unknown,
     * and a key with no underscore gives Unknown.
     */
    public static DGAdType getAdType(String placement) {
        int index = placement.lastIndexOf('_');
        if (-1 != index) {
            String type = placement.substring(0, index);
            if (type.equalsIgnoreCase(DGAdConfig.AD_TYPE_BANNER)) {
                return DGAdType.Banner;
            } else if (type.equalsIgnoreCase(DGAdConfig.AD_TYPE_HBANNER)) {
                return DGAdType.Hbanner;
            } else if (type.equalsIgnoreCase(DGAdConfig.AD_TYPE_BBANNER)) {
                return DGAdType.Bbanner;
            } else if (type.equalsIgnoreCase(DGAdConfig.AD_TYPE_INTERSTITIAL)) {
                return DGAdType.Interstitial;
            } else if (type.equalsIgnoreCase(DGAdConfig.AD_TYPE_REWARDEDVIDEO)) {
                return DGAdType.RewardedVideo;
            } else if (type.equalsIgnoreCase(DGAdConfig.AD_TYPE_NATIVE)) {
                return DGAdType.Native;
            }
        }
        return DGAdType.Unknown;
    }

    /**
     * Uses the same split as getAdType but passes the prefix to stringToPlatform, so "admob_3"
     * gives Admob. toPriorities calls this on each priority's platform id.
     */
    public static DGAdPlatform getAdPlatform(String placement) {
        int index = placement.lastIndexOf('_');
        if (-1 != index) {
            String name = placement.substring(0, index);
            return stringToPlatform(name);
        }
        return DGAdPlatform.Unknown;
    }

    /**
     * Only Interstitial and RewardedVideo count as supporting a subs section.
     */
    public static boolean isSubsSupports(DGAdType adType) {
        return DGAdType.Interstitial == adType || DGAdType.RewardedVideo == adType;
    }

    /**
     * Falls back in three steps. It first tries the array under the country code, then the one
     * under "all", then the array under the first key the iterator returns. An empty array counts
     * as missing at each step. The result can be null, or empty when the first key's array is
     * empty.
     */
    public static JSONArray getCountryPlatforms(JSONObject json, String countryCode) {
        JSONArray platforms = null;
        JSONObject countries = json.optJSONObject(DGAdConfig.PLACEMENT_COUNTRIES);
        if (countries.has(countryCode)) {
            platforms = countries.optJSONArray(countryCode);
        }
        if (null == platforms || 0 == platforms.length()) {
            platforms = countries.optJSONArray("all");
        }
        if (null == platforms || 0 == platforms.length()) {
            Iterator<String> it = countries.keys();
            if (it.hasNext()) {
                platforms = countries.optJSONArray(it.next());
            }
        }
        return platforms;
    }

    /**
     * Builds one DGAdPriority per element, in order. A null or empty array yields an empty array,
     * never null.
     */
    public static DGAdPriority[] toPriorities(JSONArray jsonArray) {
        if (jsonArray != null && jsonArray.length() > 0) {
            List<DGAdPriority> priorities = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                DGAdPriority priority = DGAdPriority.build(jsonArray.optJSONObject(i));
                priorities.add(priority);
            }
            return priorities.toArray(new DGAdPriority[priorities.size()]);
        }
        return new DGAdPriority[0];
    }

    /**
     * Works like the overload above, but drops any entry whose network, parsed from its platform
     * id, DGAdFactory reports as unsupported for adType. The result can therefore be shorter than
     * the input.
     */
    public static DGAdPriority[] toPriorities(JSONArray jsonArray, DGAdType adType) {
        if (jsonArray != null && jsonArray.length() > 0) {
            List<DGAdPriority> priorities = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                DGAdPriority priority = DGAdPriority.build(jsonArray.optJSONObject(i));
                if (DGAdFactory.isAdSupported(getAdPlatform(priority.getPlatformId()), adType)) {
                    priorities.add(priority);
                }
            }
            return priorities.toArray(new DGAdPriority[priorities.size()]);
        }
        return new DGAdPriority[0];
    }

    /**
     * Platform ids in the same order as the given priorities.
     */
    public static String[] getPlatforms(DGAdPriority[] priorities) {
        List<String> list = new ArrayList<>();
        for (DGAdPriority priority : priorities) {
            list.add(priority.getPlatformId());
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * Every top-level key of the eCPM config except "options" (compared ignoring case) counts as a
     * placement name. Returns null, not an empty array, when nothing is loaded or no placement key
     * exists, and applyFilters checks for that null.
     */
    public String[] getPlacements() {
        if (ecpmConfig != null && ecpmConfig.getJsonObject() != null) {
            Iterator<String> keys = ecpmConfig.getJsonObject().keys();
            List<String> list = new ArrayList<>(ecpmConfig.getJsonObject().length());
            while (keys.hasNext()) {
                String key = keys.next();
                if (!key.equalsIgnoreCase(PLACEMENT_OPTIONS)) {
                    list.add(key);
                }
            }
            if (!list.isEmpty()) {
                return list.toArray(new String[list.size()]);
            }
        }
        return null;
    }

    /**
     * A missing key, or a value that is not an object, is logged and gives null.
     */
    public JSONObject getPlacementData(String placement) {
        if (ecpmConfig != null && ecpmConfig.getJsonObject() != null) {
            try {
                return ecpmConfig.getJsonObject().getJSONObject(placement);
            } catch (JSONException e) {
                DGAdLog.e(e.toString());
            }
        }
        return null;
    }

    /**
     * Strict form: a missing "platforms" entry is logged as an error, whereas the overload below
     * returns null without logging.
     */
    public JSONObject getPlatforms(String placement) {
        JSONObject placementData = getPlacementData(placement);
        if (placementData != null) {
            try {
                return placementData.getJSONObject(PLACEMENT_PLATFORMS);
            } catch (JSONException e) {
                DGAdLog.e(e.toString());
            }
        }
        return null;
    }

    /**
     * With isSubs true it first descends into the placement's "subs" object, so the result is
     * subs.platforms; otherwise it is the placement's own platforms.
     */
    public JSONObject getPlatforms(String placement, boolean isSubs) {
        JSONObject placementData = getPlacementData(placement);
        if (placementData != null) {
            if (isSubs) {
                placementData = placementData.optJSONObject(PLACEMENT_SUBS);
                if (null == placementData) {
                    return null;
                }
            }
            return placementData.optJSONObject(PLACEMENT_PLATFORMS);
        }
        return null;
    }

    /**
     * Returns the first object whose key starts with the network name plus "_", such as "unity_1"
     * for Unity. When several keys match, the winner depends on the JSONObject's key iteration
     * order. Entries copied in by applyFilters are candidates too.
     */
    public JSONObject getPlatform(String placement, boolean isSubs, DGAdPlatform platform) {
        JSONObject platforms = getPlatforms(placement, isSubs);
        if (null == platforms) {
            return null;
        }
        String prefix = DGAdConfig.platformToString(platform) + "_";
        Iterator<String> it = platforms.keys();
        while (it.hasNext()) {
            String key = it.next();
            if (key.startsWith(prefix)) {
                JSONObject object = platforms.optJSONObject(key);
                if (object != null) {
                    return object;
                }
            }
        }
        return null;
    }

    /**
     * A placement without an "options" object logs the error and gives null.
     */
    public JSONObject getPlacementOption(String placement) {
        JSONObject placementData = getPlacementData(placement);
        if (placementData != null) {
            try {
                return placementData.getJSONObject(PLACEMENT_OPTIONS);
            } catch (JSONException e) {
                DGAdLog.e(e.toString());
            }
        }
        return null;
    }

    /**
     * The value is read with optInt, so it is limited to int range before being widened to long. A
     * missing placement, options object or key, or a non-numeric value, yields 0.
     */
    public long getPlacementOptionNumber(String placement, String key) {
        long result = 0;
        JSONObject options = getPlacementOption(placement);
        if (options != null) {
            result = options.optInt(key, 0);
        }
        return result;
    }

    /**
     * Runs the version filter over each placement twice: once on the placement itself and once on
     * its subs object. It needs ecpmConfig to hold data. Both the cache and network callbacks call
     * it before updateFloorPrices, so the merged entries are in place when prices are read.
     */
    void applyFilters() {
        String[] placements = getPlacements();
        if (placements == null) {
            DGAdLog.e("getPlacements() == null!");
            return;
        }
        String version = DGAdUtils.getAppVersion();
        for (int i = 0; i < placements.length; i++) {
            String placement = placements[i];
            applyFilters(placement, version, false);
            applyFilters(placement, version, true);
        }
    }

    // Copies version-specific platform entries whose version range matches the app into "platforms".
    void applyFilters(String placement, String version, boolean isSubs) {
        // Changes the loaded JSON in place. Running it again puts the same keys again, overwriting
        // them with the same entries.
        JSONObject data = ecpmConfig.getJsonObject().optJSONObject(placement);
        if (isSubs) {
            // A placement without a "subs" object leaves data null, and the has("versions") check
            // below then skips it. The non-subs pass for that placement has already run.
            data = data.optJSONObject(DGAdConfig.PLACEMENT_SUBS);
        }
        // Each entry under "versions" may carry a "version" object with bounds "gte" and "lte". A
        // missing bound leaves that side open. Only the sign of compareAppVersion is used, so an
        // app version equal to either bound still matches.
        if (data != null && data.has("versions")) {
            JSONObject versions = data.optJSONObject("versions");
            Iterator<String> keys = versions.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject entry = versions.optJSONObject(key);
                // Entries with no version range are never copied.
                if (!entry.has("version")) {
                    continue;
                }

                JSONObject versionRange = entry.optJSONObject("version");

                boolean fitsLower = true;
                if (versionRange.has("gte")) {
                    if (DGAdUtils.compareAppVersion(version, versionRange.optString("gte")) < 0) {
                        fitsLower = false;
                    }
                }

                boolean fitsUpper = true;
                if (versionRange.has("lte")) {
                    if (DGAdUtils.compareAppVersion(version, versionRange.optString("lte")) > 0) {
                        fitsUpper = false;
                    }
                }
                // A matching entry is stored in "platforms" under its own key from "versions". Any
                // platform entry that already has that key is replaced.
                if (fitsLower && fitsUpper) {
                    JSONObject platforms = data.optJSONObject(DGAdConfig.PLACEMENT_PLATFORMS);
                    try {
                        platforms.put(key, entry);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * When DGAdSetting.isDebug is true the test template is used; both templates take the package
     * name as the file name.
     */
    public static String getMaxUrl() {
        String pkgName = DGAdUtils.getPackageName();
        if (DGAdSetting.isDebug()) {
            return String.format(MAX_TEST_URL, pkgName);
        } else {
            return String.format(MAX_URL, pkgName);
        }
    }

    /**
     * The country code is lower-cased before it is put into the URL.
     */
    public static String getEcpmUrl() {
        String pkgName = DGAdUtils.getPackageName();
        String region = DGAdUtils.getCountryCode();
        return String.format(ECPM_URL, pkgName, region.toLowerCase());
    }

    /**
     * Creates the instance on the first call and returns that same one afterward.
     */
    public static DGAdConfig getInstance() {
        if (instance == null) {
            instance = new DGAdConfig();
        }
        return instance;
    }

    /**
     * Each call replaces the listener but keeps any loaders already built. Their URLs are fixed
     * when they are first created, so a later change of package or country code is not picked up.
     */
    public void async(Context ctx, Listener listener) {
        this.listener = listener;

        if (null == maxConfig) {
            maxConfig = new DGAdJson(ctx, getMaxUrl(), 1, this);
        }
        if (null == ecpmConfig) {
            ecpmConfig = new DGAdJson(ctx, getEcpmUrl(), 0, this);
        }
        // Starts both loaders; each reports back through the callbacks below.
        maxConfig.async(ctx);
        ecpmConfig.async(ctx);
    }

    /**
     * Requires async to have created the loader first.
     */
    public JSONObject getMaxConfig() {
        return maxConfig.getJsonObject();
    }

    public JSONObject getEcpmConfig() {
        return ecpmConfig.getJsonObject();
    }

    /**
     * Builds the map on first use. A type or grade not in the map gives 0, so Banner, Native and
     * the other types always read 0.
     */
    public double getFloorPrice(DGAdType adType, DGAdCacheGroupGrade grade) {
        if (floorPrices == null) {
            updateFloorPrices();
        }
        if (!floorPrices.containsKey(adType)) {
            return 0;
        }
        Map<DGAdCacheGroupGrade, Double> prices = floorPrices.get(adType);
        if (!prices.containsKey(grade)) {
            return 0;
        }
        return prices.get(grade);
    }

    /**
     * Only the placements "fullscreen_0" and "rewardedvideo_0" feed the map. The placements and
     * adTypes arrays are paired by index, so a new placement needs its type added at the same
     * position. The map is reused between loads, so prices stay for a type whose placement later
     * disappears.
     */
    private void updateFloorPrices() {
        if (ecpmConfig == null) {
            return;
        }

        if (floorPrices == null) {
            floorPrices = new HashMap<>();
        }

        String[] placements = new String[]{
                DGAdConfig.AD_TYPE_INTERSTITIAL + "_0",
                DGAdConfig.AD_TYPE_REWARDEDVIDEO + "_0",
        };
        DGAdType[] adTypes = new DGAdType[]{
                DGAdType.Interstitial,
                DGAdType.RewardedVideo,
        };
        DGAdCacheGroupGrade[] grades = new DGAdCacheGroupGrade[]{
                DGAdCacheGroupGrade.High,
                DGAdCacheGroupGrade.Middle,
                DGAdCacheGroupGrade.Low,
        };

        for (int i = 0; i < placements.length; i++) {
            String placement = placements[i];
            if (ecpmConfig.getJsonObject().has(placement)) {
                JSONObject placementData = ecpmConfig.getJsonObject().optJSONObject(placement);
                if (placementData == null) {
                    // A key that is present but does not hold an object fails the state assertion
                    // and is skipped.
                    DGAdAssert.checkState(false);
                    continue;
                }
                DGAdType adType = adTypes[i];
                if (!floorPrices.containsKey(adType)) {
                    floorPrices.put(adType, new HashMap<>());
                }
                Map<DGAdCacheGroupGrade, Double> prices = floorPrices.get(adType);
                // Placement data is built without subs. It supplies one floor price for each of
                // High, Middle and Low, and these overwrite the earlier values.
                DGAdPlacementData data = DGAdPlacementData.build(placementData, adType, false);
                for (int k = 0; k < grades.length; k++) {
                    DGAdCacheGroupGrade grade = grades[k];
                    prices.put(grade, data.getFloorPrice(grade));
                }
            }
        }

        DGAdLog.d("%s", floorPrices);
    }

    /**
     * Supplies bundled data to a loader. When a crypto is set and the matching .txt asset is
     * non-empty, its decrypted text is returned. Otherwise the plain .json asset is returned. Any
     * other sender fails the assertion and gets null.
     */
    @Override
    public String getAssetsData(DGAdJson sender, Context ctx) {
        if (sender == maxConfig) {
            if (null != DGAdSetting.getCrypto()) {
                String str = DGAdFileHelper.readAssetFileData(ctx, "MAX.txt");
                if (!TextUtils.isEmpty(str))
                    return DGAdSetting.getCrypto().decrypt(str);
            }
            return DGAdFileHelper.readAssetFileData(ctx, MAX_CONFIG);
        } else if (sender == ecpmConfig) {
            if (null != DGAdSetting.getCrypto()) {
                String str = DGAdFileHelper.readAssetFileData(ctx, "ecpm.txt");
                if (!TextUtils.isEmpty(str))
                    return DGAdSetting.getCrypto().decrypt(str);
            }
            return DGAdFileHelper.readAssetFileData(ctx, ECPM_CONFIG);
        } else {
            DGAdAssert.checkState(false);
            return null;
        }
    }

    @Override
    public void onCacheData(DGAdJson sender) {
        if (sender == ecpmConfig) {
            applyFilters();
            updateFloorPrices();
        }
    }

    @Override
    public void onJsonResponse(DGAdJson sender, String error) {
        // A null response means the download succeeded: the filters are applied to the fresh data
        // before listeners are told.
        if (error == null) {
            if (sender == ecpmConfig) {
                applyFilters();
                updateFloorPrices();
            }
        }
        // The listener is called even when error is non-null, so callers must not read
        // onEcpmConfigLoaded or onMaxConfigLoaded as success.
        if (listener != null) {
            if (sender == ecpmConfig) {
                listener.onEcpmConfigLoaded(this);
            } else if (sender == maxConfig) {
                listener.onMaxConfigLoaded(this);
            }
        }
    }
}
