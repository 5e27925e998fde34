package com.lanvavo.diguogameshow;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.ixnotia.admediation.common.DGAdFileHelper;
import com.zenbevio.melteno.UserPrefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/** Static helpers of the house-ad SDK: ids, views, the UI thread and file text. */
public class FGHelper {
    private static final String kUUID = "fg_uuid";
    private static volatile String sIDFA;
    private static Handler sHandler;

    public static void setIDFA(String id) {
        sIDFA = id;
    }

    /** The advertising id set by setIDFA, or null. */
    public static String getIDFA() {
        return sIDFA;
    }

    /** A random id made on first use and kept in the app's settings. */
    public static synchronized String getUUID() {
        // The method is synchronized so that two first callers can't make and store two different
        // ids. An empty stored value means no id has been made yet.
        String uuid = UserPrefs.getStringForKey(kUUID, "");
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            UserPrefs.setStringForKey(kUUID, uuid);
        }
        return uuid;
    }

    public static void removeView(View v) {
        // Does nothing for a null view or one that has no ViewGroup parent.
        if (v != null && v.getParent() instanceof ViewGroup) {
            ((ViewGroup) v.getParent()).removeView(v);
        }
    }

    public static int dipsToIntPixels(float dips, Context context) {
        // Adding 0.5 before the cast rounds to the nearest pixel, e.g. 3 dips at density 1.5 gives
        // 4.5 + 0.5, so 5.
        return (int) (dips * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Runs r at once on the UI thread, otherwise posts it there. */
    public static void runOnUIThread(Runnable r) {
        // On the UI thread, r has finished before this returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
            return;
        }
        // The handler is made lazily under the lock, so only one is ever created.
        synchronized (FGHelper.class) {
            if (sHandler == null) {
                sHandler = new Handler(Looper.getMainLooper());
            }
        }
        sHandler.post(r);
    }

    /** The whole file as UTF-8 text, or null when it can't be read. */
    public static String getFileData(File file) {
        // The stream is closed even when readAll throws.
        try (InputStream in = new FileInputStream(file)) {
            return DGAdFileHelper.readAll(in);
        } catch (IOException e) {
            return null;
        }
    }

    /** The whole asset as UTF-8 text, or null when it can't be read. */
    public static String getAssetFileData(Context context, String assetPath) {
        try (InputStream in = context.getAssets().open(assetPath)) {
            return DGAdFileHelper.readAll(in);
        } catch (IOException e) {
            return null;
        }
    }
}
