/*
 * Stand-in for the native library's app-config part behind AppConfig (see NativeLib): downloads the
 * config from the config server (path /appconfig.json) into filesDir/appconfig.json, and answers the
 * settings from that file, or from the bundled asset when there is none: each getter reads the key
 * named after it (getIsStickee: is_stickee; getCustomCBDataName: custom_cb_data.name).
 */
package nativelib;

import com.lanvavo.diguogameshow.AppConfig;
import com.lanvavo.diguogameshow.FGHelper;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

@Implements(AppConfig.class)
public class ShadowAppConfig {
    @Implementation
    protected static void cacheAppConfig() {
        NativeLib.call("cacheAppConfig");
        new Thread(() -> {
            boolean cached = false;
            String data = NativeLib.fetch("/appconfig.json");
            try {
                if (data != null) {
                    new JSONObject(data);
                    File part = new File(file().getPath() + ".part");
                    try (FileOutputStream out = new FileOutputStream(part)) {
                        out.write(data.getBytes(StandardCharsets.UTF_8));
                    }
                    cached = part.renameTo(file());
                }
            } catch (JSONException | IOException e) {
                cached = false;
            }
            AppConfig.onCacheAppConfig(cached);
        }, "appconfig").start();
    }

    @Implementation
    protected static boolean isUpToDate() {
        NativeLib.call("isUpToDate");
        return file().exists();
    }

    @Implementation
    protected static boolean getGameFunctionSettingBool(String key, boolean defaultValue) {
        NativeLib.call("getGameFunctionSettingBool", key, defaultValue);
        JSONObject setting = config().optJSONObject("game_function_setting");
        return setting != null ? setting.optBoolean(key, defaultValue) : defaultValue;
    }

    @Implementation
    protected static String getGameFunctionSettingString(String key, String defaultValue) {
        NativeLib.call("getGameFunctionSettingString", key, defaultValue);
        JSONObject setting = config().optJSONObject("game_function_setting");
        return setting != null ? setting.optString(key, defaultValue) : defaultValue;
    }

    @Implementation
    protected static float getGameFunctionSettingFloat(String key, float defaultValue) {
        NativeLib.call("getGameFunctionSettingFloat", key, defaultValue);
        JSONObject setting = config().optJSONObject("game_function_setting");
        return setting != null ? (float) setting.optDouble(key, defaultValue) : defaultValue;
    }

    @Implementation
    protected static float getStaTARate() {
        NativeLib.call("getStaTARate");
        return (float) config().optDouble("sta_ta_rate", 100);
    }

    @Implementation
    protected static boolean getIsStartInterstitial() {
        NativeLib.call("getIsStartInterstitial");
        return config().optBoolean("is_start_interstitial");
    }

    @Implementation
    protected static boolean getIsStickee() {
        NativeLib.call("getIsStickee");
        return config().optBoolean("is_stickee");
    }

    @Implementation
    protected static boolean getIsMoreGame() {
        NativeLib.call("getIsMoreGame");
        return config().optBoolean("is_more_game");
    }

    @Implementation
    protected static boolean getIsGameWall() {
        NativeLib.call("getIsGameWall");
        return config().optBoolean("is_game_wall");
    }

    @Implementation
    protected static boolean getIsRatingPage() {
        NativeLib.call("getIsRatingPage");
        return config().optBoolean("is_rating_page");
    }

    @Implementation
    protected static boolean getIsFriendGame() {
        NativeLib.call("getIsFriendGame");
        return config().optBoolean("is_friend_game");
    }

    @Implementation
    protected static boolean getIsChargingBoost() {
        NativeLib.call("getIsChargingBoost");
        return config().optBoolean("is_charging_boost");
    }

    @Implementation
    protected static boolean getIsLocalCBInterstititial() {
        NativeLib.call("getIsLocalCBInterstititial");
        return config().optBoolean("is_local_cb_interstitial");
    }

    @Implementation
    protected static float getCBInterstitialRate() {
        NativeLib.call("getCBInterstitialRate");
        return (float) config().optDouble("cb_interstitial_rate", 0);
    }

    @Implementation
    protected static boolean getIsCBVideoFirst() {
        NativeLib.call("getIsCBVideoFirst");
        return config().optBoolean("is_cb_video_first");
    }

    @Implementation
    protected static float getCBVideoRate() {
        NativeLib.call("getCBVideoRate");
        return (float) config().optDouble("cb_video_rate", 0);
    }

    @Implementation
    protected static boolean getIsRewardVideo() {
        NativeLib.call("getIsRewardVideo");
        return config().optBoolean("is_reward_video");
    }

    @Implementation
    protected static float getHBannerShowTime() {
        NativeLib.call("getHBannerShowTime");
        return (float) config().optDouble("hbanner_show_time", 0);
    }

    @Implementation
    protected static String getCBInterstitialLocation() {
        NativeLib.call("getCBInterstitialLocation");
        return config().optString("cb_interstitial_location");
    }

    @Implementation
    protected static String getCustomCBDataName() {
        NativeLib.call("getCustomCBDataName");
        return customCBData().optString("name");
    }

    @Implementation
    protected static String getCustomCBDataBundleId() {
        NativeLib.call("getCustomCBDataBundleId");
        return customCBData().optString("bundle_id");
    }

    @Implementation
    protected static int getCustomCBDataTheId() {
        NativeLib.call("getCustomCBDataTheId");
        return customCBData().optInt("the_id");
    }

    @Implementation
    protected static String getCustomCBDataStoreURL() {
        NativeLib.call("getCustomCBDataStoreURL");
        return customCBData().optString("store_url");
    }

    @Implementation
    protected static String getCustomCBDataLocalImagePath() {
        NativeLib.call("getCustomCBDataLocalImagePath");
        return customCBData().optString("local_image_path");
    }

    @Implementation
    protected static void setCurrentCustomCBShowed() {
        NativeLib.call("setCurrentCustomCBShowed");
    }

    private static File file() {
        return new File(NativeLib.context.getFilesDir(), "appconfig.json");
    }

    /** The config's custom_cb_data object, or an empty one. */
    private static JSONObject customCBData() {
        JSONObject data = config().optJSONObject("custom_cb_data");
        return data != null ? data : new JSONObject();
    }

    static JSONObject config() {
        File file = file();
        String data = file.exists() ? FGHelper.getFileData(file)
                : FGHelper.getAssetFileData(NativeLib.context, "Configs/JSON/appconfig.json");
        try {
            return new JSONObject(data == null ? "{}" : data);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
