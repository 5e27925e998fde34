/*
 * Stand-in for the native library's app-config part behind AppConfig (see NativeLib): downloads the
 * config from the config server (path /appconfig.json) into filesDir/appconfig.json, and answers the
 * settings from that file, or from the bundled asset when there is none.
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

    private static File file() {
        return new File(NativeLib.context.getFilesDir(), "appconfig.json");
    }

    private static JSONObject config() {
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
