package com.ixnotia.admediation.natives;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Renders static native ads into the views its binder names.
 */
public class DGAdStaticNativeAdRenderer {
    private final DGAdViewBinder mViewBinder;

    public DGAdStaticNativeAdRenderer(DGAdViewBinder viewBinder) {
        mViewBinder = viewBinder;
    }

    /**
     * The binder's layout, inflated for the parent but not added to it.
     */
    public View createAdView(Context context, ViewGroup parent) {
        // The parent only supplies layout params. The caller adds the returned view.
        return LayoutInflater.from(context).inflate(mViewBinder.layoutId, parent, false);
    }

    /**
     * Puts the ad's texts into the title, text and call-to-action views.
     */
    public void renderAdView(View view, DGAdNativeAd nativeAd) {
        // Only these three texts are drawn. The binder's media, icon and privacy ids are not used
        // here.
        setText(view, mViewBinder.titleId, nativeAd.getTitle());
        setText(view, mViewBinder.textId, nativeAd.getText());
        setText(view, mViewBinder.callToActionId, nativeAd.getCallToAction());
    }

    private static void setText(View view, int id, String text) {
        View target = view.findViewById(id);
        // A view the layout lacks, or one that is not a TextView, is skipped without an error.
        if (target instanceof TextView) {
            ((TextView) target).setText(text);
        }
    }
}
