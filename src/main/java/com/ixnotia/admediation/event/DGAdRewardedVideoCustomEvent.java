/*
 * Abstract base for rewarded-video ad adapters, with a listener per instance plus a process-wide
 * listener held through a weak reference. Subclasses load with loadRewardedVideo, check isReady
 * and play with show. They report load, playback, click, close, completion, expiry and revenue
 * events through Listener.
 */
package com.ixnotia.admediation.event;

import android.content.Context;

import com.ixnotia.admediation.type.DGAdErrorCode;

import java.lang.ref.WeakReference;
import java.util.Map;

public abstract class DGAdRewardedVideoCustomEvent extends DGAdCustomEvent {

    private Listener mAdListener = null;

    /**
     * The weak reference keeps this static field from holding the global listener alive; once the
     * listener is collected, getGlobalAdListener returns null.
     */
    private static WeakReference<Listener> sAdListener;

    public static Listener getGlobalAdListener()
    {
        if (sAdListener == null) {
            return null;
        }

        return sAdListener.get();
    }

    public static void setGlobalAdListener(Listener listener)
    {
        // Setting the listener that is already stored returns early and keeps the existing
        // reference, while passing null clears the field.
        if (getGlobalAdListener() == listener) {
            return;
        }

        if(listener == null)
        {
            sAdListener = null;
        }
        else
        {
            sAdListener = new WeakReference<>(listener);
        }
    }

    public interface Listener {
        void onRewardedVideoLoadSuccess();

        void onRewardedVideoLoadFailure(DGAdErrorCode errorCode);

        void onRewardedVideoStarted();

        void onRewardedVideoPlaybackError(DGAdErrorCode errorCode);

        void onRewardedVideoClicked();

        void onRewardedVideoClosed();

        void onRewardedVideoCompleted();

        void onRewardedVideoExpired();

        void onRevenuePaid(double revenue, String currency);
    }

    public Listener getAdListener() {
        return this.mAdListener;
    }

    public void setAdListener(Listener listener) {
        this.mAdListener = listener;
    }

    public abstract boolean isReady();

    public abstract void loadRewardedVideo(Context context, Listener listener, Map<String, Object> localExtras);

    public abstract void show();

    public String getCreativeId() {
        return "";
    }
}
