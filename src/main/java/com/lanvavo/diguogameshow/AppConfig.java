/*
 * Serves config values from two sources. After MeltenoGameShow reports it is initialized, the JNI
 * getters declared here answer; before that, keys are read from the parsed JSON, with the caller's
 * default as fallback. The JSON is loaded at most once into a static field, preferring
 * appconfig.json in the app's files directory over the copy bundled in assets. onCacheAppConfig
 * relays a caching result to the single registered listener on the UI thread.
 */
package com.lanvavo.diguogameshow;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the remote app config, either through native getters or, before MeltenoGameShow is
 * initialized, from a JSON cache.
 */
public class AppConfig {
    public static native boolean isUpToDate();

    public static native void cacheAppConfig();

    public static native boolean getIsStartInterstitial();

    public static native boolean getIsStickee();

    public static native boolean getIsMoreGame();

    public static native boolean getIsGameWall();

    public static native boolean getIsRatingPage();

    public static native boolean getIsFriendGame();

    public static native boolean getIsChargingBoost();

    public static native boolean getIsLocalCBInterstititial();

    public static native float getCBInterstitialRate();

    public static native boolean getIsCBVideoFirst();

    public static native float getCBVideoRate();

    public static native boolean getIsRewardVideo();

    public static native float getHBannerShowTime();

    public static native String getCBInterstitialLocation();

    public static native String getCustomCBDataName();

    public static native String getCustomCBDataBundleId();

    public static native int getCustomCBDataTheId();

    public static native String getCustomCBDataStoreURL();

    public static native String getCustomCBDataLocalImagePath();

    public static native void setCurrentCustomCBShowed();

    public static native boolean getGameFunctionSettingBool(String key, boolean defaultValue);

    /**
     * The key-only overloads default to false here, null for the string form and 0 for the float
     * form.
     */
    public static boolean getGameFunctionSettingBool(String key) {
        return getGameFunctionSettingBool(key, false);
    }

    public static native String getGameFunctionSettingString(String key, String defaultValue);

    public static String getGameFunctionSettingString(String key) {
        return getGameFunctionSettingString(key, null);
    }

    public static native float getGameFunctionSettingFloat(String key, float defaultValue);

    public static native float getStaTARate();

    public static float getGameFunctionSettingFloat(String key) {
        return getGameFunctionSettingFloat(key, 0);
    }

    /**
     * Filled lazily by getCache; once set, it is never reloaded, even if the files-directory copy
     * changes.
     */
    private static JSONObject sCache;

    public static void onCacheAppConfig(final boolean isCached) {
        // sListener is read when the posted task runs, not when it is posted, so a listener set or
        // cleared in between is the one that gets called.
        FGHelper.runOnUIThread(new Runnable() {
            public void run() {
                if (sListener != null) {
                    sListener.onCacheAppConfig(isCached);
                }
            }
        });
    }

    public static void setListener(AppConfigListener listener) {
        sListener = listener;
    }

    private static AppConfigListener sListener;

    public static JSONObject getCache(Context context) {
        if (sCache == null) {
            // The downloaded copy in the files directory takes precedence over the asset shipped
            // with the app.
            File file = new File(context.getFilesDir().getAbsolutePath() + "/appconfig.json");
            String data = null;
            if (file.exists()) {
                data = FGHelper.getFileData(file);
            } else {
                data = FGHelper.getAssetFileData(context, "Configs/JSON/appconfig.json");
            }
            // Empty data or a parse failure leaves sCache null, so the next call tries to load it
            // again.
            if (!TextUtils.isEmpty(data)) {
                try {
                    sCache = new JSONObject(data);
                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }
        }
        return sCache;
    }

    /**
     * Returns false when there is no cache, when sta_ta is false, or when sta_ta_countries is
     * absent or empty. A missing sta_ta counts as on.
     */
    public static boolean isTAOn(Context context, String countryCode) {
        JSONObject cache = getCache(context);
        if (cache != null) {
            if (cache.has("sta_ta")) {
                if (!cache.optBoolean("sta_ta", true)) {
                    return false;
                }
            }
            if (cache.has("sta_ta_countries")) {
                // Matching is a case-insensitive substring test on the whole list text: with
                // "us,de" and code "de", the test becomes "US,DE".contains("DE"), which is true.
                String taCountries = cache.optString("sta_ta_countries", null);
                if (TextUtils.isEmpty(taCountries)) {
                    return false;
                }
                //compatible upper and lower countryCode
                return taCountries.toUpperCase().contains(countryCode.toUpperCase());
            }
        }
        return false;
    }

    public static float getTARate(Context context) {
        // After initialization the native rate is used; before it, sta_ta_rate from the cache is
        // used, or 100 when the cache or the key is missing.
        if (MeltenoGameShow.isInited()) {
            return getStaTARate();
        } else {
            JSONObject cache = getCache(context);
            if (cache != null && cache.has("sta_ta_rate")) {
                return (float) cache.optDouble("sta_ta_rate", 100);
            }
            return 100;
        }
    }

    /**
     * Before initialization, reads key from the nested game_function_setting object. A missing
     * cache, object or key returns defaultValue.
     */
    public static boolean getGameFunctionSetting(Context context, String key, boolean defaultValue) {
        if (MeltenoGameShow.isInited()) {
            return getGameFunctionSettingBool(key, defaultValue);
        } else {
            JSONObject cache = getCache(context);
            if (cache != null && cache.has("game_function_setting")) {
                JSONObject setting = cache.optJSONObject("game_function_setting");
                if (setting != null) {
                    return setting.optBoolean(key, defaultValue);
                }
            }
            return defaultValue;
        }
    }

    /**
     * String form of the same lookup. Before initialization, a non-string JSON value under the key
     * comes back as its text form.
     */
    public static String getGameFunctionSetting(Context context, String key, String defaultValue) {
        if (MeltenoGameShow.isInited()) {
            return getGameFunctionSettingString(key, defaultValue);
        } else {
            JSONObject cache = getCache(context);
            if (cache != null && cache.has("game_function_setting")) {
                JSONObject setting = cache.optJSONObject("game_function_setting");
                if (setting != null) {
                    return setting.optString(key, defaultValue);
                }
            }
            return defaultValue;
        }
    }

    /**
     * Float form: the JSON number is read as a double and narrowed, so 0.1 becomes the nearest
     * float value.
     */
    public static float getGameFunctionSetting(Context context, String key, float defaultValue) {
        if (MeltenoGameShow.isInited()) {
            return getGameFunctionSettingFloat(key, defaultValue);
        } else {
            JSONObject cache = getCache(context);
            if (cache != null && cache.has("game_function_setting")) {
                JSONObject setting = cache.optJSONObject("game_function_setting");
                if (setting != null) {
                    return (float) setting.optDouble(key, defaultValue);
                }
            }
            return defaultValue;
        }
    }
}
