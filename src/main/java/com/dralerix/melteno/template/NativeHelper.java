/*
 * Manages three native-ad surfaces on top of the DGAdNativeHelper mediation layer. The general
 * native ad is passed straight through to DGAdNativeHelper's static calls. The "X" ad is placed
 * inside an inflated layout, and the exit dialog can embed its own ad. All state is static, and
 * the lazily created singleton acts as listener for the ad objects, forwarding close events to an
 * optional external NativeHelperListener. Views and ad objects are created on first use and
 * attached to the ad parent layout; the close paths remove them and null the fields, so the next
 * show builds fresh ones.
 */
package com.dralerix.melteno.template;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.lanvavo.diguogameshow.FGNativeAd;
import com.melteno.kidsgamecommon.R;
import com.ixnotia.admediation.DGAdNativeHelper;
import com.ixnotia.admediation.common.DGAdDips;
import com.ixnotia.admediation.common.DGAdUtils;

public class NativeHelper implements NativeHelperListener {
    /**
     * The button handlers and close paths read mInstance directly rather than through getInstance,
     * so the singleton must already exist when they run.
     */
    private static NativeHelper mInstance = null;
    private NativeHelperListener mListener = null;
    private final static boolean sDcbAdsOn = false;
    private static DGAdNativeHelper.NativeAd mNativeAdX = null;
    private static DGAdNativeHelper.NativeAd mNativeAdExit = null;

    public static synchronized NativeHelper getInstance() {
        if (mInstance == null) {
            mInstance = new NativeHelper();
        }
        return mInstance;
    }

    /**
     * Each constant's value is its ordinal: TOP=0, LEFT=1, BOTTOM=2, RIGHT=3. That value is what
     * doPresentAnimation passes on.
     */
    public enum NativeAnimation {
        TOP,
        LEFT,
        BOTTOM,
        RIGHT;

        private final int mValue;

        NativeAnimation() {
            mValue = ordinal();
        }

        /**
         * Any value outside 0..3 falls back to BOTTOM; for example parse(7) returns BOTTOM.
         */
        static public NativeAnimation parse(int value) {
            if (value == TOP.getValue()) {
                return TOP;
            }
            if (value == LEFT.getValue()) {
                return LEFT;
            }
            if (value == BOTTOM.getValue()) {
                return BOTTOM;
            }
            if (value == RIGHT.getValue()) {
                return RIGHT;
            }
            return BOTTOM;
        }

        public int getValue() {
            return mValue;
        }
    }

    public NativeHelperListener getListener() {
        return mListener;
    }

    /**
     * This also registers the singleton as DGAdNativeHelper's listener, so close events for the
     * general ad reach onCloseNative and are forwarded to the listener stored here.
     */
    public void setListener(NativeHelperListener listener) {
        mListener = listener;
        DGAdNativeHelper.getInstance().setListener(this);
    }

    /**
     * Holds the X ad once it has been shown, so later showNativeAdX calls skip the cached
     * availability check; closeNativeAdX resets it.
     */
    private static Object mNativeAdXInstance = null;
    /**
     * Availability of the X ad, sampled only while mNativeAdXInstance is null.
     */
    private static boolean mNativeAdXIsEcpm = false;
    private static RelativeLayout mNativeAdXLayout = null;
    /**
     * Default theme JSON with color, font and layout sections. showNativeAdX uses it when the
     * caller's theme is null or at most two characters long, such as "{}".
     */
    public final static String nativeXTheme= "{" +
            "\"color\":{" +
            "\"bg\":16777215," +
            "\"title\":0," +
            "\"content\":9145227," +
            "\"cta\":16777215," +
            "\"cta_bg\":3508208," +
            "\"margin\":12632256" +
            "}," +
            "\"font\":{" +
            "\"title\":17," +
            "\"content\":14," +
            "\"cta\":17" +
            "}," +
            "\"layout\":{" +
            "\"cta\":1," +
            "\"sx\":10," +
            "\"sy\":20," +
            "\"margin\":2," +
            "\"header\":0.2," +
            "\"middle\":0.7," +
            "\"tails\":0.1," +
            "\"model\":0," +
            "\"full\":true" +
            "}" +
            "}";

    /**
     * Inflated once and added to the ad parent layout; it stays there until closeNativeAdX removes
     * it and nulls the field.
     */
    protected static RelativeLayout getNativeAdXLayout() {
        if (mNativeAdXLayout == null) {
            mNativeAdXLayout = (RelativeLayout) LayoutInflater.from(DGAdUtils.getContext()).inflate(R.layout.native_ad_x, null);
            DGAdUtils.getAdParentLayout().addView(mNativeAdXLayout);
        }
        return mNativeAdXLayout;
    }

    private static RelativeLayout mExitLayout = null;
    /**
     * Builds the exit dialog on first use and wires its two buttons to onCloseExit through the
     * singleton.
     */
    protected static RelativeLayout getExitLayout() {
        if (mExitLayout == null) {
            mExitLayout = (RelativeLayout) LayoutInflater.from(DGAdUtils.getContext()).inflate(R.layout.native_ad_exit, null);
            DGAdUtils.getAdParentLayout().addView(mExitLayout);
            ImageButton noButton = mExitLayout.findViewById(R.id.no);
            ImageButton yesButton = mExitLayout.findViewById(R.id.yes);
            noButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The "no" button reports ok=true.
                    mInstance.onCloseExit(true);
                }
            });
            yesButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The "yes" button reports ok=false.
                    mInstance.onCloseExit(false);
                }
            });

        }
        return mExitLayout;
    }

    /**
     * The singleton becomes this ad's listener. onCloseExit discards the object, so a placement
     * set through setNativeAdPlacementExit applies only until the next close.
     */
    public static DGAdNativeHelper.NativeAd getNativeAdExit() {
        if (mNativeAdExit == null) {
            mNativeAdExit = new DGAdNativeHelper.NativeAd(false);
            mNativeAdExit.setListener(NativeHelper.getInstance());
        }
        return mNativeAdExit;
    }
    /**
     * Same lazy creation as the exit ad, but with its close control enabled. closeNativeAdX
     * discards it, which also drops its placement.
     */
    public static DGAdNativeHelper.NativeAd getNativeAdX() {
        if (mNativeAdX == null) {
            mNativeAdX = new DGAdNativeHelper.NativeAd(false);
            mNativeAdX.setEnableClose(true);
            mNativeAdX.setListener(NativeHelper.getInstance());
        }
        return mNativeAdX;
    }

    public static void setNativeAdPlacementExit(String placement) {
        getNativeAdExit().setPlacement(placement);
    }

    public static void setNativeAdPlacementX(String placement) {
        getNativeAdX().setPlacement(placement);
    }

    /**
     * Works as a toggle. With no dialog present it builds one and sets the native_ad container to
     * 90 dp high; with a dialog open it closes it with ok=true.
     */
    public static void showExitDlg() {
        if (mExitLayout == null) {
            RelativeLayout contentLayout = getExitLayout().findViewById(R.id.native_ad);
            ViewGroup.LayoutParams contentParams = contentLayout.getLayoutParams();
            contentParams.height = DGAdDips.dipsToIntPixels(90, DGAdUtils.getContext());
            contentLayout.setLayoutParams(contentParams);
        } else {
            mInstance.onCloseExit(true);
        }
    }

    /**
     * Also a toggle. When the dialog is closed and an exit ad is available, the ad is sized to the
     * dialog's content container and shown in it; otherwise the plain dialog from showExitDlg is
     * shown.
     */
    public static void showExitNativeDlg(String theme, String isShowMediaView) {
        if (mExitLayout == null) {
            if (hasNativeAdExit()) {
                RelativeLayout contentLayout = getExitLayout().findViewById(R.id.native_ad);
                ViewGroup.LayoutParams contentParams = contentLayout.getLayoutParams();
                ViewGroup.LayoutParams adParams = getNativeAdExit().getAdLayout().getLayoutParams();
                // Copying the container's width and height makes the ad layout fill the slot
                // reserved for it in the dialog.
                adParams.width = contentParams.width;
                adParams.height = contentParams.height;
                mExitAdIsEcpm = getNativeAdExit().hasNativeAd();
                if (mExitAdIsEcpm) {
                    getNativeAdExit().getAdLayout().setLayoutParams(adParams);
                    getNativeAdExit().showNativeAd(false, theme, isShowMediaView);
                    // Adding a view that already has a parent throws IllegalStateException on
                    // Android, so the view is attached only when it is unparented.
                    if (getNativeAdExit().getAdLayout().getParent() == null) {
                        getExitLayout().addView(getNativeAdExit().getAdLayout());
                    }

                }
            } else {
                showExitDlg();
            }
        } else {
            mInstance.onCloseExit(true);
        }
    }

    @Override
    public void onCloseExit(boolean ok) {
        if (mListener != null) {
            mListener.onCloseExit(ok);
        }
        if (mNativeAdExit != null) {
            DGAdUtils.removeView(mNativeAdExit.getAdLayout());
            mNativeAdExit.hideNativeAd(true);
            mNativeAdExit = null;
        }

        if (mExitLayout != null) {
            DGAdUtils.removeView(mExitLayout);
            mExitLayout = null;
            return;
        }

    }

    public static boolean hasNativeAd() {
        return DGAdNativeHelper.hasNativeAd();
    }

    /**
     * Same check as hasNativeAd.
     */
    public static boolean hasAdmobNativeAd() {
        return DGAdNativeHelper.hasNativeAd();
    }

    public static boolean hasNativeAdX() {
        return getNativeAdX().hasNativeAd();
    }

    /**
     * Same result as hasNativeAdX; the Ecpm variants do not query anything different.
     */
    public static boolean hasNativeAdXEcpm() {
        return getNativeAdX().hasNativeAd();
    }

    public static boolean hasNativeAdExit() {
        return getNativeAdExit().hasNativeAd();
    }

    public static boolean hasNativeAdExitEcpm() {
        return getNativeAdExit().hasNativeAd();
    }


    /**
     * Positions the general native ad. setNativeAdRectX does the same for the X ad object.
     */
    public static void setNativeAdRect(float x, float y, float width, float height, boolean left) {
        DGAdNativeHelper.setNativeAdRect(x, y, width, height, left);
    }

    public static void setNativeAdRectX(float x, float y, float width, float height, boolean left) {
        getNativeAdX().setRect(x, y, width, height, left);
    }

    private static boolean mNativeAdIsEcpm = false;
    /**
     * Availability is re-sampled only when left is false. A left=true call reuses the flag from
     * the last left=false call, so before any such call the flag is still false and nothing is
     * shown.
     */
    public static void showNativeAd(boolean left, String theme, String animationType) {
        if (!left) {
            mNativeAdIsEcpm = DGAdNativeHelper.hasNativeAd();
        }
        if (mNativeAdIsEcpm) {
            DGAdNativeHelper.showNativeAd(left, theme, animationType);
        }
    }

    public static void hideNativeAd(boolean ok) {
        DGAdNativeHelper.hideNativeAd(ok);
    }

    /**
     * This and the other Spread queries return false unconditionally.
     */
    public static boolean hasNativeAdSpread() {
        return false;
    }
    public static void doPresentAnimation(NativeAnimation n, long duration) {
        DGAdNativeHelper.doPresentAnimation(n.getValue(), duration);
    }

    private static boolean mExitAdIsEcpm = false;
    /**
     * With link true the exit ad is shown directly, outside any dialog; otherwise it goes through
     * the dialog path in showExitNativeDlg.
     */
    public static void showNativeAdExit(boolean link, String theme, String isShowMediaView) {
        if (link) {
            getNativeAdExit().showNativeAd(link, theme, isShowMediaView);
        } else {
            showExitNativeDlg(theme, isShowMediaView);
        }

    }

    public static void hideNativeAdExit(boolean ok) {
        getNativeAdExit().hideNativeAd(ok);
    }

    public static void showNativeAdX(String contentTheme, String animationType) {
        showNativeAdX(contentTheme, animationType, 1);
    }

    /**
     * Nothing happens unless the X ad reports an ad. The single-argument overload passes adScale
     * 1.
     */
    public static void showNativeAdX(String contentTheme, String animationType, int adScale) {
        if (hasNativeAdX()) {
            if (1 != adScale) {
                RelativeLayout contentLayout = getNativeAdXLayout().findViewById(R.id.ContentLayout);
                RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
                contentLayout.setLayoutParams(contentParams);
            }
            if (contentTheme == null || contentTheme.length() <= 2) {
                contentTheme = NativeHelper.nativeXTheme;
            }
            if (null == mNativeAdXInstance) {
                mNativeAdXIsEcpm = getNativeAdX().hasNativeAd();
            }
            // Once the X ad has been shown, mNativeAdXInstance equals mNativeAdX, so later calls
            // take this branch regardless of the cached flag. After closeNativeAdX nulls both,
            // availability is sampled again.
            boolean isEcpm = (null != mNativeAdXInstance) && mNativeAdXInstance.equals(mNativeAdX);
            if (isEcpm || mNativeAdXIsEcpm) {
                mNativeAdXInstance = getNativeAdX();
                // The ad view goes into ContentLayout only if it has no parent yet, which avoids
                // attaching it twice on repeat shows.
                if (getNativeAdX().getAdLayout().getParent() == null) {
                    RelativeLayout contentLayout = getNativeAdXLayout().findViewById(R.id.ContentLayout);
                    contentLayout.addView(getNativeAdX().getAdLayout());
                }
                getNativeAdX().showNativeAd(false, contentTheme, animationType);
            }
        }
    }

    /**
     * Acts only while the X layout exists. The listener receives the old ad before it is hidden
     * and nulled. All X state is cleared, so the next getNativeAdX creates a new ad object.
     */
    public static void closeNativeAdX() {
        if (mNativeAdXLayout != null) {
            if (mNativeAdX != null) {
                if (mInstance.getListener() != null) {
                    mInstance.getListener().onCloseNative(mNativeAdX);
                }
                DGAdUtils.removeView(mNativeAdX.getAdLayout());
                mNativeAdX.hideNativeAd(true);
                mNativeAdX = null;
            }
            mNativeAdXInstance = null;
            DGAdUtils.removeView(mNativeAdXLayout);
            mNativeAdXLayout = null;
            return;
        }
    }

    /**
     * Reports the visibility of DGAdNativeHelper's general native ad, not the X or exit ads.
     */
    public static boolean isNativeVisible() {
        return DGAdNativeHelper.getNativeAd().isVisible();
    }

    @Override
    public void onCloseNative(DGAdNativeHelper.NativeAd nativeAd) {
        // A close of the X ad goes through closeNativeAdX, which notifies the listener itself.
        // Other ads are forwarded here instead, so the listener hears about each close once.
        if (nativeAd.equals(mNativeAdX)) {
            closeNativeAdX();
        } else {
            if (mListener != null) {
                mListener.onCloseNative(nativeAd);
            }
        }
    }

    @Override
    public void onCloseNative(FGNativeAd nativeAd) {
        // FGNativeAd closes are forwarded unchanged, with no local cleanup.
        if (mListener != null) {
            mListener.onCloseNative(nativeAd);
        }
    }
    public static boolean hasNativeAdExitSpread()
    {
        return false;
    }
    public static boolean hasNativeAdXSpread()
    {
        return false;
    }
}
