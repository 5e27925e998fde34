package com.lanvavo.diguogameshow;

/**
 * Told whether the app config was downloaded and cached (AppConfig.setListener).
 */
public interface AppConfigListener {
    /**
     * False when the config was not both downloaded and cached.
     */
    void onCacheAppConfig(boolean isCached);
}
