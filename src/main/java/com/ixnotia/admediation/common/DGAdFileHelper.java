package com.ixnotia.admediation.common;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads bundled assets and streams as text.
 */
public class DGAdFileHelper {
    /**
     * The asset as UTF-8 text, or null when there is no context or no such asset.
     */
    public static String readAssetFileData(Context context, String assetName) {
        if (context == null || assetName == null) {
            return null;
        }
        // try-with-resources closes the asset. A failed read returns null, just as a missing asset
        // does.
        try (InputStream in = context.getAssets().open(assetName)) {
            return readAll(in);
        } catch (IOException e) {
            return null;
        }
    }

    /** The rest of the stream as UTF-8 text. */
    public static String readAll(InputStream in) throws IOException {
        // Does not close the stream; that stays with the caller.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        // Decodes once at the end, so a multi-byte character split across two buffers stays whole.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
