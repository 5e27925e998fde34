/*
 * Callback that RemoteConfig.onComplete invokes with its success flag.
 */
package com.lanvavo.diguogameshow;

public interface RemoteConfigListener {

    void onComplete(boolean success);
}
