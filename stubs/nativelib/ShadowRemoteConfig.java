/*
 * Stand-in for the native library's update check behind RemoteConfig (see NativeLib): reads the
 * latest version from the config server (path /remoteconfig.json, e.g.
 * {"version":"1.2.0","url":"...","show":true,"mandatory":false}) and compares it with the app's.
 */
package nativelib;

import com.lanvavo.diguogameshow.RemoteConfig;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RemoteConfig.class)
public class ShadowRemoteConfig {
    private static volatile JSONObject latest;

    static void reset() {
        latest = null;
    }

    @Implementation
    protected static void start() {
        NativeLib.call("RemoteConfig.start");
        new Thread(() -> {
            String data = NativeLib.fetch("/remoteconfig.json");
            try {
                latest = data == null ? null : new JSONObject(data);
            } catch (JSONException e) {
                latest = null;
            }
            RemoteConfig.onComplete(latest != null);
        }, "remoteconfig").start();
    }

    @Implementation
    protected static boolean needUpdate() {
        NativeLib.call("needUpdate");
        return latest != null && compare(latest.optString("version"), appVersion()) > 0;
    }

    @Implementation
    protected static String getLastestVersion() {
        NativeLib.call("getLastestVersion");
        return latest != null ? latest.optString("version") : "";
    }

    @Implementation
    protected static boolean isShow() {
        NativeLib.call("isShow");
        return latest != null && latest.optBoolean("show");
    }

    @Implementation
    protected static boolean isMandatory() {
        NativeLib.call("isMandatory");
        return latest != null && latest.optBoolean("mandatory");
    }

    @Implementation
    protected static String getLastestUrl() {
        NativeLib.call("getLastestUrl");
        return latest != null ? latest.optString("url") : "";
    }

    private static String appVersion() {
        try {
            String name = NativeLib.context.getPackageManager().getPackageInfo(NativeLib.context.getPackageName(), 0).versionName;
            return name != null ? name : "0";
        } catch (Exception e) {
            return "0";
        }
    }

    /** Compares dotted versions number by number: "1.10" is after "1.9". */
    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(number(x, i), number(y, i));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int number(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].replaceAll("\\D", "")) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
