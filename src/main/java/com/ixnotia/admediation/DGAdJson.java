package com.ixnotia.admediation;

import android.content.Context;
import android.text.TextUtils;

import com.ixnotia.admediation.common.DGAdConfigServer;
import com.ixnotia.admediation.common.DGAdFileHelper;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A JSON config from a URL. async first gives the local copy of the last download (onCacheData),
 * then downloads the URL in the background and calls onJsonResponse on the UI thread with null on
 * success (the download is the new object and the new local copy) or the error. When the
 * download fails and there is nothing yet, the listener's bundled asset is used (onCacheData).
 */
public class DGAdJson {
    public interface Listener {
        /** The bundled copy of the config, or null. */
        String getAssetsData(DGAdJson sender, Context ctx);

        /** A local or bundled copy is now the JSON object. */
        void onCacheData(DGAdJson sender);

        /** A download ended: error is null on success. */
        void onJsonResponse(DGAdJson sender, String error);
    }

    private static final int TIMEOUT_MS = 15000;

    private final String mUrl;
    private final Listener mListener;
    private final File mLocalFile;
    private volatile JSONObject mJsonObject;
    private boolean mLoading = false;

    /**
     * mode: 1 for the MAX config, 0 for the others; no caller shows what it would change, and
     * every mode loads the same way.
     */
    public DGAdJson(Context ctx, String url, int mode, Listener listener) {
        mUrl = url;
        mListener = listener;
        // One file per URL, named by the MD5 of the URL, under the app's files/dgad_json
        // directory.
        mLocalFile = new File(new File(ctx.getFilesDir(), "dgad_json"), DGAdUtils.md5(url) + ".json");
    }

    public JSONObject getJsonObject() {
        return mJsonObject;
    }

    public void async(final Context ctx) {
        // The local copy is read only while nothing is loaded, on the calling thread, so
        // onCacheData comes before async returns.
        if (mJsonObject == null) {
            JSONObject local = parse(readLocal());
            if (local != null) {
                mJsonObject = local;
                mListener.onCacheData(this);
            }
        }
        // One download at a time: a call made during a download stops here, after the local read,
        // and only the running download answers.
        synchronized (this) {
            if (mLoading) {
                return;
            }
            mLoading = true;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                String body = null;
                JSONObject json = null;
                try {
                    // An IOException, a non-200 reply among them, or a body that is not a JSON
                    // object becomes the error string.
                    body = download(DGAdConfigServer.redirect(mUrl));
                    json = new JSONObject(body);
                } catch (IOException | JSONException e) {
                    error = e.toString();
                }
                final String fError = error;
                final String fBody = body;
                final JSONObject fJson = json;
                // The result goes back to the UI thread, where the listener and the file write
                // run.
                DGAdUtils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        onDownloaded(ctx, fJson, fBody, fError);
                    }
                });
            }
        }, "DGAdJson").start();
    }

    private void onDownloaded(Context ctx, JSONObject json, String body, String error) {
        synchronized (this) {
            // Cleared first, so a listener may start the next async from onJsonResponse.
            mLoading = false;
        }
        if (json != null) {
            // Only a body that parsed is written, so a bad reply never replaces the last good
            // copy.
            writeLocal(body);
            mJsonObject = json;
        } else {
            DGAdLog.e("DGAdJson %s failed: %s", mUrl, error);
            // The bundled asset is used only when neither a local copy nor a download gave an
            // object; otherwise the old object stays.
            if (mJsonObject == null) {
                JSONObject asset = parse(mListener.getAssetsData(this, ctx));
                if (asset != null) {
                    mJsonObject = asset;
                    mListener.onCacheData(this);
                }
            }
        }
        // Called on success and failure alike, after the object is settled.
        mListener.onJsonResponse(this, error);
    }

    private static String download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Each limit is 15 s: one for connecting, one for each wait on data.
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                return DGAdFileHelper.readAll(in);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static JSONObject parse(String text) {
        // Null, empty and malformed text all give null, never an exception.
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    private String readLocal() {
        if (!mLocalFile.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(mLocalFile)) {
            return DGAdFileHelper.readAll(in);
        } catch (IOException e) {
            return null;
        }
    }

    private void writeLocal(String body) {
        // The mkdirs result is not checked; a failed write is only logged and the new object is
        // still used.
        mLocalFile.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(mLocalFile)) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            DGAdLog.e("DGAdJson cannot keep %s: %s", mUrl, e);
        }
    }
}
