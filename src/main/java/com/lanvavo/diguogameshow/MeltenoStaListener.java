package com.lanvavo.diguogameshow;

/**
 * Told what the native statistics library reports (MeltenoSta.addListener), on the UI thread.
 */
public interface MeltenoStaListener {
    /**
     * Called on the UI thread, so listeners may touch views directly.
     */
    void onNetworkInfo(String info);

    void onIP(String ip, String country, boolean vpn);
}
