/*
 * Stand-in for Amazon Publisher Services' DTBAdRequest: a bid request for the slots set on it. It
 * answers on the main thread: a bid for the first slot once an app key is registered, else an error.
 */
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DTBAdRequest {
    /** Slots asked for, oldest first. */
    public static final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final List<DTBAdSize> mSizes = new ArrayList<>();

    public void setSizes(DTBAdSize... sizes) {
        mSizes.clear();
        mSizes.addAll(Arrays.asList(sizes));
    }

    public void loadAd(DTBAdCallback callback) {
        final DTBAdSize size = mSizes.isEmpty() ? null : mSizes.get(0);
        log.add(size == null ? "none" : size.getSlotUUID());
        new Handler(Looper.getMainLooper()).post(() -> {
            if (size == null) {
                callback.onFailure(new AdError(AdError.ErrorCode.REQUEST_ERROR, "No ad size set"));
            } else if (!AdRegistration.isInitialized()) {
                callback.onFailure(new AdError(AdError.ErrorCode.INTERNAL_ERROR, "App key is not registered"));
            } else {
                callback.onSuccess(new DTBAdResponse(size));
            }
        });
    }
}
