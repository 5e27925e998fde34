/*
 * Stand-in for the native statistics / house-ad library (the .so behind the native methods of
 * MeltenoGameShow, MeltenoSta, AppConfig, RemoteConfig and FGAppNativeItem), which is not in the project.
 * Its parts are Robolectric shadows (robolectric.properties: instrumentedPackages and shadows). This
 * class holds what they share: whether the library is loaded, every call made into it, the house-ad
 * list, and the fetches from the config server (system property config.server; unset, a fetch fails).
 * Tests reset it themselves: Robolectric calls no resetter for these shadows.
 */
package nativelib;

import android.content.Context;

import com.ixnotia.admediation.common.DGAdConfigServer;
import com.ixnotia.admediation.common.DGAdFileHelper;
import com.lanvavo.diguogameshow.FGAppNativeItem;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NativeLib {
    /** Every call into the library, as "name(arg, ...)", oldest first. */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /** The house-ad apps the library offers, in turn, as downloaded at init (ShadowFGAppNativeItem.load). */
    public static final List<FGAppNativeItem> houseAds = Collections.synchronizedList(new ArrayList<>());

    static volatile boolean loaded;
    static volatile Context context;

    public static void reset() {
        loaded = false;
        context = null;
        calls.clear();
        houseAds.clear();
        ShadowMeltenoSta.reset();
        ShadowRemoteConfig.reset();
        ShadowMeltenoGameShow.pending.clear();
    }

    /** Records a call; like a real native method, it fails while the library is not loaded. */
    static void call(String name, Object... args) {
        if (!loaded) {
            throw new UnsatisfiedLinkError("native library not loaded: " + name);
        }
        StringBuilder line = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            line.append(i == 0 ? "" : ", ").append(args[i]);
        }
        calls.add(line.append(')').toString());
        System.out.println("native " + line);
    }

    /** The text at this path of the config server, or null when there is none or the fetch fails. */
    static String fetch(String path) {
        String server = System.getProperty(DGAdConfigServer.PROPERTY);
        if (server == null || server.trim().isEmpty()) {
            return null;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server.trim().replaceAll("/+$", "") + path).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return DGAdFileHelper.readAll(in);
            }
        } catch (IOException e) {
            return null;
        }
    }
}
