/*
 * Holds the process-wide native ad state: the parent layout that ads attach to, its measured size,
 * and one lazily created FGNativeAd built on the main activity. Static methods forward the rect,
 * show and hide calls to that ad. Showing attaches the ad's root to the parent layout, so
 * setAdParentLayout must come first. Pressing the close button hides and removes the ad, drops the
 * shared reference so the next request builds a new one, and then notifies the singleton's
 * listener.
 */
package com.lanvavo.diguogameshow;

import android.app.Activity;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

public class FGNativeHelper {
    private static FGNativeHelper mInstance = null;

    public static synchronized FGNativeHelper getInstance() {
        if (mInstance == null)
            mInstance = new FGNativeHelper();
        return mInstance;
    }

    public FGNativeHelper() {
    }

    private FGNativeHelperListener mListener = null;

    public FGNativeHelperListener getListener() {
        return mListener;
    }

    public void setListener(FGNativeHelperListener listener) {
        mListener = listener;
    }

    private static RelativeLayout sAdParentLayout;
    private static Point mAdParentSize;

    public static RelativeLayout getAdParentLayout() {
        return sAdParentLayout;
    }

    /**
     * Registers a one-shot global layout listener that caches the parent's measured size after its
     * next layout pass; until then getAdParentSize falls back to the display size.
     */
    public static void setAdParentLayout(RelativeLayout layout) {
        sAdParentLayout = layout;

        if (layout != null) {
            sAdParentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    sAdParentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    mAdParentSize = new Point(sAdParentLayout.getMeasuredWidth(), sAdParentLayout.getMeasuredHeight());
                }
            });
        }
    }

    /**
     * The fallback reads the main activity's real display size, which includes the system bars.
     */
    public static Point getAdParentSize() {
        Point size = mAdParentSize;
        if (size != null)
            return size;

        // parent not measured yet, fall back to the real display size
        size = new Point();
        Activity activity = MeltenoGameShow.getMainActivity();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getRealSize(size);

        return size;
    }

    public static boolean hasNative() {
        return MeltenoGameShow.hasNative();
    }

    private static FGNativeAd mNativeAd = null;

    public static FGNativeAd getNativeAd() {
        if (mNativeAd == null) {
            mNativeAd = new FGNativeAd(MeltenoGameShow.getMainActivity());
            mNativeAd.setOnCloseListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FGNativeHelper.getInstance().onCloseNative(mNativeAd);
                }
            });
        }
        return mNativeAd;
    }

    public static void setNativeAdRect(float x, float y, float width, float height, boolean isBottom) {
        getNativeAd().setRect(x, y, width, height, isBottom);
    }

    public static void showNativeAd(boolean isForResume, String theme, String token) {
        getNativeAd().showNativeAd(isForResume, theme, token);

        // Attaches only when the root has no parent, so repeated shows do not add it twice.
        if (getNativeAd().getAdLayout().getParent() == null) {
            sAdParentLayout.addView(getNativeAd().getAdLayout());
        }
    }

    public static void hideNativeAd(boolean isRemove) {
        FGNativeAd ad = mNativeAd;
        if (ad == null)
            return;

        ad.hideNativeAd(isRemove);
        // Forgetting the removed ad makes the next getNativeAd build a fresh one.
        if (isRemove)
            mNativeAd = null;
    }

    /**
     * Only the current shared ad is hidden and removed, but the listener is told about whichever
     * ad was passed in.
     */
    public void onCloseNative(FGNativeAd ad) {
        if (ad == mNativeAd) {
            hideNativeAd(true);
        }

        if (mListener != null) {
            mListener.onCloseNative(ad);
        }
    }
}
