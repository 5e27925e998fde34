/*
 * Shows one native ad inside an app-wide ad parent layout. A process-wide DGAdNativeHelper
 * singleton owns a lazily created NativeAd and forwards the static show, hide, position and
 * animation calls to it. NativeAd takes a cached adapter for its placement from
 * DGAdMediationManager and has its DGAdNativeAd create, prepare and render a view. That view goes
 * into nested layouts: an outer ad layout holding a native layout and an optional close-button
 * layout. A JSON theme is then applied to it. Layout changes are coalesced by setNeedsLayout into
 * one updateLayout run on the UI thread. A tap on the close button goes to the NativeAd's
 * listener; for the shared instance that is this helper, which releases the ad and passes the
 * event on.
 */
package com.ixnotia.admediation;

import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnotia.admediation.adapter.DGAdNativeAdapter;
import com.ixnotia.admediation.base.R;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.natives.DGAdNativeAd;
import com.ixnotia.admediation.placement.DGAdNativePlacement;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Element component of the native advertising helper class
 */
public class DGAdNativeHelper implements DGAdNativeHelperListener {

    /**
     * Default theme in the JSON shape setNativeTheme reads. Its layout model of 1 means
     * setNativeTheme applies the colours and font sizes but returns before weights and CTA
     * placement.
     */
    public static final String nativeTheme = "{\"color\":{\"bg\":1776411,\"title\":12500670,\"content\":9145227,\"cta\":1923343,\"margin\":12632256},\"font\":{\"title\":13,\"content\":9,\"cta\":15},\"layout\":{\"cta\":1,\"sx\":10,\"sy\":10,\"margin\":2,\"header\":0.1,\"middle\":0.68,\"tails\":0.22,\"model\":1}}";

    private static DGAdNativeHelper mInstance = null;
    /**
     * Lazily created singleton; synchronized so concurrent first calls still share one instance.
     */
    public static synchronized DGAdNativeHelper getInstance() {
        if (mInstance == null)
            mInstance = new DGAdNativeHelper();
        return mInstance;
    }

    private DGAdNativeHelperListener mListener = null;
    public DGAdNativeHelperListener getListener() { return mListener; }
    public void setListener(DGAdNativeHelperListener listener) { mListener = listener; }

    /**
     * Shared NativeAd, created on first use without locking. Its listener is the helper singleton,
     * so close taps reach onCloseNative below.
     */
    private static NativeAd mNativeAd = null;
    public static NativeAd getNativeAd() {
        if (mNativeAd == null) {
            mNativeAd = new NativeAd();
            mNativeAd.setListener(DGAdNativeHelper.getInstance());
        }
        return mNativeAd;
    }

    /**
     * Takes effect on the next showNativeAd that fetches a new adapter; an ad already shown keeps
     * the one it has.
     */
    public static void setNativeAdPlacement(String placement) {
        getNativeAd().setPlacement(placement);
    }

    public static boolean hasNativeAd() {
        return getNativeAd().hasNativeAd();
    }
    public static void setNativeAdRect(float x, float y, float width, float height, boolean bottom) {
        getNativeAd().setRect(x, y, width, height, bottom);
    }

    public static void showNativeAd(boolean managed, String theme, String token) {
        getNativeAd().showNativeAd(managed, theme, token);
    }

    public static void hideNativeAd(boolean release) {
        // Guarded so that hiding before any show does not create the NativeAd and, through
        // getAdLayout, attach a new empty layout to the ad parent.
        if (mNativeAd != null)
            getNativeAd().hideNativeAd(release);
    }

    public static void doPresentAnimation(int facing, long delay) {
        // Same guard as hideNativeAd: with no NativeAd there is nothing to animate.
        if (mNativeAd != null)
            getNativeAd().doPresentAnimation(facing, delay);
    }

    @Override
    public void onCloseNative(NativeAd nativeAd) {
        // The ad is released before the outer listener hears of the close, so that listener
        // already sees the view gone and the adapter destroyed.
        nativeAd.hideNativeAd(true);
        if(mListener != null)
            mListener.onCloseNative(nativeAd);
    }

    /**
     * Native ad component. Here is a collection of closers, text, pictures, etc.,
     * which can generate a native ad display window.
     */
    public static class NativeAd  {
        private final int SPACE_X = 10;

        /**
         * Decides only whether getAdLayout attaches the outer layout to the ad parent. The managed
         * argument of showNativeAd is separate: it selects reuse of the current view.
         */
        private boolean mManaged = true;

        /**
         * mAdView, mNativeAd and mAdAdapter are set together by showNativeAd and cleared together
         * by cleanup.
         */
        private View         mAdView         = null;
        private DGAdNativeAd mNativeAd = null;

        private RelativeLayout mAdLayout     = null;
        private RelativeLayout mNativeLayout = null;
        private RelativeLayout.LayoutParams mAdParams = null;

        private ImageButton mCloseBt = null;
        private RelativeLayout mCloseLayout = null;

        private DGAdNativeAdapter mAdAdapter = null;
        private String       mAdPlacement = "native_0";
        private boolean mEnableClose = false;
        /**
         * True while an updateLayout is queued on the UI thread, so repeated requests post only
         * one.
         */
        private boolean mNeedsLayout = false;

        private DGAdNativeHelperListener mListener = null;

        public String getPlacement() { return mAdPlacement; }
        public void setPlacement(String placement) { this.mAdPlacement = placement; }

        public void setEnableClose(boolean enable) {
            if (mEnableClose != enable) {
                mEnableClose = enable;
                this.setNeedsLayout();
            }
        }

        public DGAdNativeAdapter getAdapter() {
            return mAdAdapter;
        }

        public DGAdNativeHelperListener getListener() { return mListener; }
        public void setListener(DGAdNativeHelperListener listener) { mListener = listener; }

        public NativeAd(boolean managed) {
            mManaged = managed;
        }

        public NativeAd() {
            this(true);
        }

        public boolean hasNativeAd() {
            // A null placement answers false without asking the manager.
            return null != mAdPlacement ? DGAdMediationManager.getInstance().
                    hasCached(this.mAdPlacement) : false;
        }

        public boolean isVisible() {
            return (this.getAdLayout().getVisibility() == View.VISIBLE);
        }

        /**
         * The layout is made visible first. The reuse path needs managed and an existing view: it
         * pushes the token, re-themes, and moves the view back into the native layout, which
         * undoes hideNativeAd(false). Every other call releases the current ad and fetches a new
         * adapter.
         */
        public void showNativeAd(boolean managed, String theme, String token) {
            this.getAdLayout().setVisibility(View.VISIBLE);
            if (managed && mAdView != null) {
                if (token != null && !token.isEmpty() && mNativeAd != null) {
                    mNativeAd.getTokens().push(token);
                }

                // A length over 2 skips null, "" and "{}".
                if (theme != null && theme.length() > 2) {
                    this.setNativeTheme(theme);
                }

                DGAdUtils.removeView(mAdView);
                DGAdUtils.addView(this.getNativeLayout(), mAdView);
            } else {
                this.cleanup();
                DGAdNativeAdapter adapter = DGAdMediationManager.getInstance().getNativeAd(mAdPlacement);
                // No cached ad leaves the layout invisible. Since cleanup already ran, the
                // previous ad is gone too.
                if (adapter == null) {
                    this.getAdLayout().setVisibility(View.INVISIBLE);
                    return;
                }

                mAdAdapter = adapter;
                mNativeAd = mAdAdapter.getNativeAd();
                // A new ad replaces the tokens with set(), while the reuse path adds to them with
                // push().
                mNativeAd.getTokens().set(token);

                // The view must be created, prepared and rendered before it is attached to the
                // native layout.
                mAdView = mNativeAd.createAdView(DGAdUtils.getContext(), this.getNativeLayout());
                mNativeAd.prepare(mAdView);
                mNativeAd.renderAdView(mAdView);

                DGAdUtils.addView(this.getNativeLayout(), mAdView);

                // Theming comes after the view is assigned because setNativeTheme returns early
                // while mAdView is null.
                if (theme != null && (theme.length() > 2)) {
                    this.setNativeTheme(theme);
                }
                // Only a new ad schedules updateLayout; the reuse path keeps the native layout's
                // current parameters.
                this.setNeedsLayout();
            }
        }

        public void hideNativeAd(boolean release) {
            // GONE takes the layout out of the parent's measuring. With release the ad is
            // destroyed; otherwise only the view is detached and the ad stays for the reuse path
            // of showNativeAd.
            this.getAdLayout().setVisibility(View.GONE);
            if (release) {
                cleanup();
            } else if (mAdView != null) {
                DGAdUtils.removeView(mAdView);
            }
        }

        public void doPresentAnimation(int facing, long delay) {
            // With no view there is nothing shown, so no animation runs.
            if(null == mAdView)
                return;
            int fromXDelta = 0, toXDelta = 0, fromYDelta = 0, toYDelta = 0;
            if (facing == 0) { // from the top
                // Top and left starts use negative size offsets and depend on setRect or the
                // defaults having set mAdParams; with MATCH_PARENT defaults the size is negative,
                // so these offsets come out positive. Each slide is a translation from the place
                // the layout margins give, so it ends at 0 there.
                fromYDelta = -mAdParams.height;
                toYDelta = 0;
            } else if (facing == 1) { // from the left
                fromXDelta = -mAdParams.width;
                toXDelta = 0;
            } else if (facing == 2) { // from the bottom
                DisplayMetrics display = DGAdUtils.getContext().getResources().getDisplayMetrics();
                // Bottom and right starts use the full display size, so the layout begins off
                // screen whatever its own size is.
                fromYDelta = display.heightPixels;
                toYDelta = 0;
            } else if (facing == 3) { // from the right
                DisplayMetrics display = DGAdUtils.getContext().getResources().getDisplayMetrics();
                fromXDelta = display.widthPixels;
                toXDelta = 0;
            }

            // Facings 0 and 2 slide vertically. Every other value slides horizontally, and a value
            // outside 0–3 animates translationX from 0 to 0.
            if (facing == 0 || facing == 2) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(this.getAdLayout(),
                        "translationY", fromYDelta, toYDelta);
                // The duration is delay × 20 milliseconds, e.g. delay 15 gives 300 ms.
                animator.setDuration(delay * 20);
                animator.start();
            } else {
                ObjectAnimator animator = ObjectAnimator.ofFloat(this.getAdLayout(),
                        "translationX", fromXDelta, toXDelta);
                animator.setDuration(delay * 20);
                animator.start();
            }
        }

        /**
         * The order matters: the ad is cleared with its view before destroy, then the view is
         * detached, then the adapter is destroyed through its placement. A second call finds all
         * three null and does nothing.
         */
        private void cleanup() {
            if (mNativeAd != null) {
                mNativeAd.clear(mAdView);
                mNativeAd.destroy();
                mNativeAd = null;
            }

            if (mAdView != null) {
                DGAdUtils.removeView(mAdView);
                mAdView = null;
            }

            // clean up.
            if (mAdAdapter != null) {
                DGAdNativePlacement.destroyNativeAd(mAdAdapter);
                mAdAdapter = null;
            }
        }

        public void setRect(float x, float y, float width, float height, boolean isBottom) {
            // Sizes and offsets are truncated to whole pixels. The new params replace mAdParams,
            // which doPresentAnimation and updateLayout read.
            mAdParams = new RelativeLayout.LayoutParams((int)width, (int)height);
            mAdParams.leftMargin = (int)x;
            if(isBottom) {
                Point parentSize = DGAdUtils.getAdParentSize();
                // For a bottom anchor, y is the distance from the parent's bottom edge to the ad's
                // top. For example, parent height 1920 and y 300 give topMargin 1620.
                mAdParams.topMargin = parentSize.y - (int)y;
            } else {
                mAdParams.topMargin = (int)y;
            }
            this.getAdLayout().setLayoutParams(mAdParams);
            this.setNeedsLayout();
        }

        /* example for native theme settings :

          // define the modify color
        color->bg : 0x1F21D1,  // background color of ads window
        color->title : 0xBF00FE,
        color->content : 0x8BB94B,
        color->cta : 0x1D5AEF, // text color of cta button
        color->margin : 0xC0C0C0, // background color of the middle layout

        // define the new font size:
        font->title : 13,
        font->content : 9,
        font->cta : 15,

        // the layout : sx, sy stands for margin size
        layout->sx : 10,  // margin size on horizontal
        layout->sy : 10,  // margin size on vertical
        layout->cta : 1, // cta button align mode, 0 : left, 1 : center, 2 : right
        layout->header : 0.1,  // header layout weight
        layout->middle : 0.8,  // middle(text and content) layout weight
        layout->tails : 0.1,   // button(cta button) layout weight
        layout->model: 1       // 0 : custom mode. 1 : default mode on layout.

         */
        public void setNativeTheme(String nativeTheme) {
            // The theme targets the current ad's views, so it can only be applied after a view has
            // been created.
            if (mAdView == null) {
                DGAdLog.e("mAdView is null!");
                return;
            }

            try {
                JSONObject theme = new JSONObject(nativeTheme);
                View nativeAdview = this.getNativeAdView();
                if (nativeAdview == null) {
                    DGAdLog.e("nativeAdview is null!");
                    return;
                }

                if (theme.has("color")) {
                    JSONObject color = theme.getJSONObject("color");
                    if (color.has("bg")) {
                        // Colours pass through colorFromHexRGB. The background goes on the ad view
                        // through DGAdNativeAd and on both wrapper layouts, so no gap shows in
                        // another colour.
                        int bgColor = DGAdUtils.colorFromHexRGB(color.getInt("bg"));
                        mNativeAd.setBackgroundColor(mAdView, bgColor);
                        this.getAdLayout().setBackgroundColor(bgColor);
                        this.getNativeLayout().setBackgroundColor(bgColor);
                    }
                    if (color.has("title")) {
                        TextView title = nativeAdview.findViewById(R.id.native_title);
                        if (title != null)
                            title.setTextColor(DGAdUtils.colorFromHexRGB(color.getInt("title")));
                    }
                    if (color.has("content")) {
                        TextView content = nativeAdview.findViewById(R.id.native_text);
                        if (content != null)
                            content.setTextColor(DGAdUtils.colorFromHexRGB(color.getInt("content")));
                    }
                    if (color.has("cta")) {
                        Button cta = nativeAdview.findViewById(R.id.native_cta);
                        if (cta != null)
                            cta.setTextColor(DGAdUtils.colorFromHexRGB(color.getInt("cta")));
                    }
                    // Optional key, absent from the default theme; it sets the CTA's background
                    // rather than its text colour.
                    if (color.has("cta_bg")) {
                        Button cta = nativeAdview.findViewById(R.id.native_cta);
                        if (cta != null)
                            cta.setBackgroundColor(DGAdUtils.colorFromHexRGB(color.getInt("cta_bg")));
                    }
                    if (color.has("margin")) {
                        LinearLayout middle = nativeAdview.findViewById(R.id.native_middle);
                        if (middle != null)
                            middle.setBackgroundColor(DGAdUtils.colorFromHexRGB(color.getInt("margin")));
                    }
                }

                if (theme.has("font")) {
                    JSONObject font = theme.getJSONObject("font");
                    // Sizes are read as doubles and passed to TextView.setTextSize(float), which
                    // treats them as scaled pixels.
                    if (font.has("title")) {
                        TextView title = nativeAdview.findViewById(R.id.native_title);
                        if (title != null)
                            title.setTextSize((float) font.getDouble("title"));
                    }
                    if (font.has("content")) {
                        TextView content = nativeAdview.findViewById(R.id.native_text);
                        if (content != null)
                            content.setTextSize((float) font.getDouble("content"));
                    }
                    if (font.has("cta")) {
                        Button cta = nativeAdview.findViewById(R.id.native_cta);
                        if (cta != null)
                            cta.setTextSize((float) font.getDouble("cta"));
                    }
                }

                if (theme.has("layout")) {
                    JSONObject layout = theme.getJSONObject("layout");
                    if (layout.has("sx")) {
                        // not used
                    }
                    if (layout.has("sy")) {
                        // not used
                    }

                    // check the mode first
                    if (layout.has("model")) {
                        // Model 1, or a model value that is not numeric (it defaults to 1), stops
                        // here, so weights and CTA placement are skipped. Any other model, or no
                        // model key, goes on.
                        int mode = layout.optInt("model", 1);
                        if (mode == 1) // by default.
                            return;
                    }

                    if (layout.has("header")) {
                        // The fallback weight is used only when the key exists but is not numeric;
                        // a missing key leaves the current weight untouched.
                        float weight = (float) layout.optDouble("header", 0.2);
                        LinearLayout header = nativeAdview.findViewById(R.id.native_header);
                        if (header != null) {
                            // The cast assumes the row's parent is a LinearLayout, as the rendered
                            // layout provides.
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) header.getLayoutParams();
                            params.weight = weight;
                        }
                    }
                    if (layout.has("middle")) {
                        float weight = (float) layout.optDouble("middle", 0.6);
                        LinearLayout middle = nativeAdview.findViewById(R.id.native_middle);
                        if (middle != null) {
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) middle.getLayoutParams();
                            params.weight = weight;
                        }
                    }
                    if (layout.has("tails")) {
                        float weight = (float) layout.optDouble("tails", 0.2);
                        LinearLayout tails = nativeAdview.findViewById(R.id.native_tails);
                        if (tails != null) {
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tails.getLayoutParams();
                            params.weight = weight;
                        }
                    }

                    if (layout.has("cta")) {
                        Button button = nativeAdview.findViewById(R.id.native_cta);
                        if (button != null) {
                            // Mode 0 aligns the CTA to the start at wrap width, 1 centres it at
                            // full width, and any other value aligns it to the end at wrap width.
                            // Height is always full.
                            int gravity = layout.optInt("cta", 1);
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
                            if (gravity == 0) {
                                params.gravity = Gravity.START;
                                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                            } else if (gravity == 1) {
                                params.gravity = Gravity.CENTER;
                                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                            } else {
                                params.gravity = Gravity.END;
                                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // A malformed theme is only logged. Changes already applied before the failing key
                // remain.
                DGAdLog.e("setNativeTheme:%s", nativeTheme);
            }
        }

        protected RelativeLayout.LayoutParams getDefaultLayoutParams() {
            // Fills the parent; used until setRect supplies explicit bounds.
            return new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }

        /**
         * Nearly every display method goes through here, so the first of them creates the outer
         * layout, invisible and transparent. It is attached to the ad parent only when managed. If
         * setRect ran earlier, its bounds are kept.
         */
        public RelativeLayout getAdLayout() {
            if (mAdLayout == null) {
                mAdLayout = new RelativeLayout(DGAdUtils.getContext());
                mAdLayout.setVisibility(View.INVISIBLE);
                mAdLayout.setBackgroundColor(Color.TRANSPARENT);

                if (mManaged)
                    DGAdUtils.getAdParentLayout().addView(mAdLayout);

                if (mAdParams == null)
                    mAdParams = getDefaultLayoutParams();
                mAdLayout.setLayoutParams(mAdParams);
            }
            return mAdLayout;
        }

        protected RelativeLayout getNativeLayout() {
            if (mNativeLayout == null) {
                mNativeLayout = new RelativeLayout(DGAdUtils.getContext());
                mNativeLayout.setBackgroundColor(Color.TRANSPARENT);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                mNativeLayout.setLayoutParams(params);
                // Added before the close layout, so the close layout, added later, draws above the
                // ad.
                this.getAdLayout().addView(mNativeLayout);
            }
            return mNativeLayout;
        }

        /**
         * Created only when updateLayout runs with closing enabled. The button sits at the
         * top-left, and a tap notifies this NativeAd's listener rather than hiding anything
         * itself.
         */
        protected RelativeLayout getCloseLayout() {
            if (mCloseLayout == null) {
                mCloseLayout = new RelativeLayout(DGAdUtils.getContext());
                mCloseLayout.setBackgroundColor(Color.TRANSPARENT);

                RelativeLayout.LayoutParams clayoutParams =
                        new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                clayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                mCloseLayout.setLayoutParams(clayoutParams);

                RelativeLayout.LayoutParams layoutParams =
                        new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                mCloseBt = new ImageButton(DGAdUtils.getContext());
                mCloseBt.setLayoutParams(layoutParams);
                mCloseBt.setBackgroundResource(R.drawable.ui_x);
                mCloseBt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null)
                            mListener.onCloseNative(NativeAd.this);
                    }
                });
                mCloseLayout.addView(mCloseBt);
                this.getAdLayout().addView(mCloseLayout);
            }
            return mCloseLayout;
        }

        protected View getNativeAdView() {
            // Looks for the view holding the CTA, first mAdView itself and then its direct
            // children. If neither has it, mAdView is returned so theming still has a target.
            if (isNativeAdView(mAdView)) {
                DGAdLog.d("getNativeAdView success");
                return mAdView;
            } else if (mAdView instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup)mAdView;
                for (int i = 0; i < parent.getChildCount(); ++i) {
                    View child = parent.getChildAt(i);
                    if (isNativeAdView(child)) {
                        DGAdLog.d("getNativeAdView success");
                        return child;
                    }
                }
            }
            return mAdView;
        }

        protected boolean isNativeAdView(View view) {
            return view.findViewById(R.id.native_cta) != null;
        }

        protected void setNeedsLayout() {
            // Calls made before the UI thread runs collapse into one update. The flag is cleared
            // before updateLayout so a request made during it queues again.
            if(!mNeedsLayout) {
                mNeedsLayout = true;
                DGAdUtils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        mNeedsLayout = false;
                        updateLayout();
                    }
                });
            }
        }

        protected void updateLayout() {
            // Without a view there is nothing to size.
            if (mAdView == null) return;

            if (mEnableClose) {
                this.getCloseLayout().setVisibility(View.VISIBLE);

                BitmapFactory.Options options = new BitmapFactory.Options();
                Resources res = DGAdUtils.getContext().getResources();
                // The close image is decoded only to read its height, and is recycled right after.
                Bitmap closeImage = BitmapFactory.decodeResource(
                        res, R.drawable.ui_x, options);
                int  height = closeImage.getHeight();
                if (height > 0) {
                    // leave room for the close button above the ad
                    // A MATCH_PARENT or WRAP_CONTENT height stays as it is; the top margin makes
                    // the room.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            mAdParams.width, mAdParams.height < 0 ? mAdParams.height : mAdParams.height - height);
                    // The ad is pushed down by the image height and shortened by the same amount.
                    // For example, a 400 px ad with a 60 px image gives a 340 px native layout at
                    // top margin 60.
                    params.leftMargin = 0;
                    params.topMargin  = height;
                    this.getNativeLayout().setLayoutParams(params);
                } else {
                    DGAdLog.d("mCloseBt height == 0");
                }
                closeImage.recycle();
            } else {
                // The close layout exists only if closing was enabled earlier. The native layout
                // is reset to fill the ad layout again.
                if(mCloseLayout != null)
                    mCloseLayout.setVisibility(View.GONE);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                this.getNativeLayout().setLayoutParams(params);
            }
        }
    }
}
