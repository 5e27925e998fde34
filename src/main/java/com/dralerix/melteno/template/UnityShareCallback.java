package com.dralerix.melteno.template;

/**
 * Told the result of a share through the OS chooser (UnityShare.sUnityShareCallback).
 */
public interface UnityShareCallback {
    /**
     * A single flag; nothing about the chosen app reaches the callback.
     */
    void onUnityShareResult(boolean result);
}
