package com.lanvavo.diguogameshow;

import com.fenrezo.UnityMessenger;
import com.unity3d.player.UnityPlayer;

/**
 * Sends house-ad events back to the game.
 */
public class MeltenoGameShowResponder {
    public static void didHideNative(String token) {
        // A null token reaches the game as an empty string.
        UnityPlayer.UnitySendMessage(UnityMessenger.messenger, "didHideNative", token == null ? "" : token);
    }
}
