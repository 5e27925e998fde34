package com.ixnotia.admediation;

/**
 * Remote tuning values of the ad mediation by key. No remote source feeds it in this project, so
 * each key gives the default its caller names.
 */
public class DGAdRemoteConfig {
    private static DGAdRemoteConfig sInstance;

    /**
     * Created lazily under the class lock.
     */
    public static synchronized DGAdRemoteConfig getInstance() {
        if (sInstance == null) {
            sInstance = new DGAdRemoteConfig();
        }
        return sInstance;
    }

    public String getStringForKey(String key, String def) {
        // Always the caller's default; the key is not read.
        return def;
    }

    public int getIntForKey(String key, int def) {
        return def;
    }
}
