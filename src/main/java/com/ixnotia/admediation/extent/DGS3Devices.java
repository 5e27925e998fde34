/*
 * Keeps one shared instance whose DGAdJson fetcher downloads the list for the package name given
 * to setPackageName, or for the app's own package when none was given. updateDevices creates that
 * fetcher on its first call and starts an asynchronous fetch on every call. Of the
 * DGAdJson.Listener callbacks, only onJsonResponse does anything: it logs the result and notifies
 * the listener set with setListener. isLowDevice reads whatever JSON the fetcher holds at that
 * moment, so it answers false until a list is available.
 */
package com.ixnotia.admediation.extent;

import android.content.Context;
import android.os.Build;

import com.ixnotia.admediation.DGAdJson;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The list of low-end device models, downloaded per package: {"devices": ["<Build.MODEL>", ...]}.
 * The listener hears once per update that the list is settled (downloaded, kept from the last
 * download, or missing); isLowDevice tells whether this device's model is on it.
 */
public class DGS3Devices implements DGAdJson.Listener {
    public interface DGS3DevicesListener {
        void onDevicesLoaded(DGS3Devices devices);
    }

    private static final String DEVICES_URL = "https://res.example/ads/devices/%s.json";

    private static DGS3Devices sInstance;
    private static String sPackageName;

    private DGS3DevicesListener mListener;
    private DGAdJson mDevices;

    public static void setPackageName(String packageName) {
        sPackageName = packageName;
    }

    public static synchronized DGS3Devices getInstance() {
        if (sInstance == null) {
            sInstance = new DGS3Devices();
        }
        return sInstance;
    }

    public void setListener(DGS3DevicesListener listener) {
        mListener = listener;
    }

    public void updateDevices() {
        Context ctx = DGAdUtils.getContext();
        if (mDevices == null) {
            String packageName = (sPackageName != null) ? sPackageName : DGAdUtils.getPackageName();
            // The package name is baked into the URL here on the first update, so calling
            // setPackageName later does not change this instance's fetcher.
            mDevices = new DGAdJson(ctx, String.format(DEVICES_URL, packageName), 0, this);
        }
        mDevices.async(ctx);
    }

    public boolean isLowDevice() {
        JSONObject json = (mDevices != null) ? mDevices.getJsonObject() : null;
        JSONArray models = (json != null) ? json.optJSONArray("devices") : null;
        // A missing object, a missing "devices" key or an empty array all end in false. Matching
        // ignores case, so a listed "model-x1" matches the model "Model-X1".
        for (int i = 0; models != null && i < models.length(); i++) {
            if (Build.MODEL.equalsIgnoreCase(models.optString(i))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getAssetsData(DGAdJson sender, Context ctx) {
        return null;
    }

    @Override
    public void onCacheData(DGAdJson sender) {
    }

    @Override
    public void onJsonResponse(DGAdJson sender, String error) {
        DGAdLog.d("DGS3Devices low=%s error=%s", isLowDevice(), error);
        if (mListener != null) {
            mListener.onDevicesLoaded(this);
        }
    }
}
