package com.ixnotia.admediation.natives;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.ixnotia.admediation.common.DGAdStack;

/**
 * A loaded native ad as the app shows it. A network's native event subclasses it with the ad's
 * texts and its impression and click tracking (prepare, clear, destroy); the registered static
 * renderer draws it into its binder's layout. The tokens are what the game tagged the ad with.
 */
public abstract class DGAdNativeAd {
    /**
     * One stack per ad. getTokens returns this same object, so callers change it in place.
     */
    private final DGAdStack<String> mTokens = new DGAdStack<>();

    public DGAdStack<String> getTokens() {
        return mTokens;
    }

    public abstract String getTitle();

    public abstract String getText();

    public abstract String getCallToAction();

    /**
     * A renderer must be registered before this and renderAdView are called, because getRenderer
     * returns null when none is.
     */
    public View createAdView(Context context, ViewGroup parent) {
        return DGAdNativeRendererRegistry.getInstance().getRenderer().createAdView(context, parent);
    }

    public void renderAdView(View view) {
        DGAdNativeRendererRegistry.getInstance().getRenderer().renderAdView(view, this);
    }

    /**
     * Sets the color on the given view.
     */
    public void setBackgroundColor(View view, int color) {
        view.setBackgroundColor(color);
    }

    /**
     * Lets the network track impressions and clicks on the shown view.
     */
    public abstract void prepare(View view);

    /**
     * Stops tracking the view.
     */
    public abstract void clear(View view);

    public abstract void destroy();
}
