/*
 * Builds and drives one native ad view. A transparent root RelativeLayout holds a content layout
 * with the inflated ad (title, text, call-to-action, main image) and, when closing is enabled, a
 * close-button strip along the top. The constructor creates the root, the content layout and the
 * ad view in that order; the close strip is created lazily later. setRect and setEnableClose only
 * mark the layout dirty, and the actual resizing happens in updateLayout on a later Handler pass.
 * showNativeAd fills and reveals the view and reports the presentation with the token, while
 * hideNativeAd reports hiding and can tear everything down.
 */
package com.lanvavo.diguogameshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class FGNativeAd {
    // 广告间空隙
    final int SPACE_X = 10;
    // Native内容边距
    final int MAGRIN_X = 5;
    /**
     * The margins and SPACE_X are converted to pixels with FGHelper.dipsToIntPixels before use.
     */
    final int MAGRIN_Y = 5;

    /**
     * Id sent with the presentation, click and hide reports; it is never null and is empty by
     * default.
     */
    protected String mToken;

    protected View.OnClickListener mCloseListener;

    protected Bitmap mMainImage = null;
    protected FGAppNativeItem mItem = null;

    protected boolean mManaged;
    protected boolean mEnableClose = false;

    /**
     * The Handler is bound to the looper of the constructing thread, and setNeedsLayout posts to
     * it, so construction must happen on a thread that has a Looper.
     */
    protected final Handler mHandler;
    /**
     * True while a layout pass is queued, so repeated setNeedsLayout calls collapse into one.
     */
    protected boolean mNeedsLayout = false;

    protected Context mContext;

    protected View mAdView = null;
    protected TextView mAdViewTitle = null;
    protected TextView mAdViewContent = null;
    protected Button mAdViewButton = null;
    protected ImageView mAdViewMainImage = null;
    protected ImageButton mCloseBt = null;
    protected RelativeLayout mCloseLayout = null;
    /**
     * Root layout params: created by getAdLayoutParams when the root is first built, replaced by
     * setRect, and read for width and height by updateLayout.
     */
    protected RelativeLayout.LayoutParams mAdParams = null;

    // 根Layout，用于管理Native广告显示或隐藏或布局
    protected RelativeLayout mAdLayout = null;
    // Native内容Layout，承载广告视图
    protected RelativeLayout mNativeLayout = null;

    /**
     * Builds a managed ad.
     */
    public FGNativeAd(Context context) {
        this(context, true);
    }

    public FGNativeAd(Context context, boolean managed) {
        mToken = "";

        mMainImage = null;
        mItem = null;
        mAdView = null;
        mAdViewTitle = null;
        mAdViewContent = null;
        mAdViewButton = null;
        mAdViewMainImage = null;

        mCloseBt = null;
        mCloseLayout = null;
        mCloseListener = null;

        mEnableClose = false;
        mNeedsLayout = false;

        mAdParams = null;
        mAdLayout = null;
        mNativeLayout = null;

        mContext = context;
        mManaged = managed;
        mHandler = new Handler();

        // mContext is assigned just above because inflateNative and the lazy layout getters read
        // it.
        inflateNative(mContext);
    }

    public boolean isManaged() {
        return mManaged;
    }

    /**
     * True when no item is set or when the item reports itself empty.
     */
    public boolean isEmpty() {
        return ((mItem == null) || mItem.isEmpty());
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token != null ? token : "";
    }

    public boolean isVisible() {
        return getAdLayout().getVisibility() == View.VISIBLE;
    }

    /**
     * False when the root has no parent or the parent is not VISIBLE; the root's own visibility is
     * not checked here.
     */
    public boolean isVisibleInParent() {
        View parent = (View) getAdLayout().getParent();
        return (parent != null) && (parent.getVisibility() == View.VISIBLE);
    }

    public void setVisibility(int visibility) {
        getAdLayout().setVisibility(visibility);
    }

    /**
     * Drops the item, recycles the main image, clears both listeners and hands the root to
     * FGHelper.removeView.
     */
    public void cleanup() {
        mItem = null;

        if (mMainImage != null) {
            mMainImage.recycle();
            mMainImage = null;
        }

        setOnCloseListener(null);
        setOnInstallListener(null);

        FGHelper.removeView(getAdLayout());
    }

    /**
     * Only an actual change schedules a layout pass.
     */
    public void setEnableClose(boolean enable) {
        if (mEnableClose != enable) {
            mEnableClose = enable;
            setNeedsLayout();
        }
    }

    /**
     * The listener is stored as well, because the close button may not exist yet; getCloseLayout
     * applies the stored listener when it creates the button.
     */
    public void setOnCloseListener(View.OnClickListener listener) {
        mCloseListener = listener;
        if (mCloseBt != null)
            mCloseBt.setOnClickListener(listener);
    }

    /**
     * Replaces the reporting listener installed by inflateNative; passing null removes click
     * handling from the ad view.
     */
    public void setOnInstallListener(View.OnClickListener listener) {
        mAdView.setClickable(true);
        mAdView.setOnClickListener(listener);
    }

    public FGAppNativeItem getItem() {
        return mItem;
    }

    /**
     * item must be non-null. The text fields are always overwritten. The main image is replaced
     * only when localImagePath is set, and the previous bitmap is recycled before the new file is
     * decoded.
     */
    public void setItem(FGAppNativeItem item) {
        mItem = item;
        mAdViewTitle.setText(mItem.name);
        mAdViewButton.setText(mItem.button);
        mAdViewContent.setText(mItem.description);

        if (mItem.localImagePath != null && !TextUtils.isEmpty(mItem.localImagePath)) {
            if (mMainImage != null)
                mMainImage.recycle();

            mMainImage = BitmapFactory.decodeFile(mItem.localImagePath);
            if (mMainImage != null)
                mAdViewMainImage.setImageBitmap(mMainImage);
        }
    }

    /**
     * Builds the root lazily: invisible, with a transparent background, using mAdParams or the
     * default centered square when none has been set yet.
     */
    public RelativeLayout getAdLayout() {
        if (mAdLayout == null) {
            mAdLayout = new RelativeLayout(mContext);
            mAdLayout.setVisibility(View.INVISIBLE);
            mAdLayout.setBackgroundColor(Color.TRANSPARENT);
            if (mAdParams == null) {
                mAdParams = getAdLayoutParams();
            }
            mAdLayout.setLayoutParams(mAdParams);
        }
        return mAdLayout;
    }

    /**
     * 设置Native广告展示区域
     *
     * @param x        left
     * @param y        top
     * @param width    width
     * @param height   Height
     * @param isBottom y是否从父布局底部算起
     */
    public void setRect(float x, float y, float width, float height, boolean isBottom) {
        // Float values are truncated toward zero, so 10.7 becomes 10.
        int w = (int) width;
        int h = (int) height;
        int l = (int) x;
        int t = (int) y;

        // A fresh params object drops the centering rules of the default layout, so the ad is
        // placed only by its margins.
        mAdParams = new RelativeLayout.LayoutParams(w, h);

        // 设置坐标
        mAdParams.leftMargin = l;
        // With isBottom, y is measured up from the parent's bottom: a parent 1920 pixels high and
        // y 300 give a top margin of 1620. Until the parent has been measured, its size falls back
        // to the display size.
        if (isBottom) {
            Point adParentSize = FGNativeHelper.getAdParentSize();
            t = adParentSize.y - t;
        }

        mAdParams.topMargin = t;

        getAdLayout().setLayoutParams(mAdParams);
        // The content layout and close strip follow on the next layout pass.
        setNeedsLayout();
    }

    /**
     * Paints the root white; the theme value is not read.
     */
    public void setTheme(String theme) {
        getAdLayout().setBackgroundColor(Color.WHITE);
    }

    /**
     * isForResume shows the item already held and reports it again; otherwise the next item comes
     * from FGAppNativeItem.getItem. In both branches the view becomes visible only for a non-empty
     * item, and setNativeIsPresented is called only for a valid one. The root is not attached to
     * any parent here.
     */
    public void showNativeAd(boolean isForResume, String theme, String token) {
        // 主题设置
        setTheme(theme);

        // 唯一标示设置
        setToken(token);

        // The token is set above, so the presentation report carries the new token.
        if (isForResume) {
            if (!isEmpty()) {
                setVisibility(View.VISIBLE);

                FGAppNativeItem item = getItem();
                if (item.isValid()) {
                    MeltenoGameShow.setNativeIsPresented(item.tag, item.appPackage, item.storeURL, getToken());
                }
            } else {
                Log.e("fungame", "Try to resume an empty naitve ad!");
            }
        } else {
            FGAppNativeItem appInfo = FGAppNativeItem.getItem();
            if (appInfo != null && !appInfo.isEmpty()) {
                setItem(appInfo);

                setVisibility(View.VISIBLE);

                if (appInfo.isValid()) {
                    MeltenoGameShow.setNativeIsPresented(appInfo.tag, appInfo.appPackage, appInfo.storeURL, getToken());
                }
            } else {
                Log.e("fungame", "No Native item!");
            }
        }
    }

    /**
     * Uses GONE when removing and INVISIBLE otherwise. The hide is reported with the current token
     * before cleanup clears the listeners and detaches the root.
     */
    public void hideNativeAd(boolean isRemove) {
        // 设置隐藏
        setVisibility(isRemove ? View.GONE : View.INVISIBLE);
        MeltenoGameShowResponder.didHideNative(getToken());

        if (isRemove) {
            cleanup();
        }
    }

    /**
     * Created once and added as the root's first child, filling the root minus the MAGRIN_X and
     * MAGRIN_Y margins.
     */
    protected RelativeLayout getNativeLayout() {
        if (mNativeLayout == null) {
            mNativeLayout = new RelativeLayout(mContext);
            mNativeLayout.setBackgroundColor(Color.TRANSPARENT);

            RelativeLayout.LayoutParams params = getNativeAdLayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            mNativeLayout.setLayoutParams(params);
            getAdLayout().addView(mNativeLayout);
        }
        return mNativeLayout;
    }

    /**
     * Built on first use as a top-aligned strip with the close button at its top right. Because it
     * is added after the content layout, it draws above it. The listener stored by
     * setOnCloseListener is applied here.
     */
    protected RelativeLayout getCloseLayout() {
        if (mCloseLayout == null) {
            mCloseLayout = new RelativeLayout(mContext);
            mCloseLayout.setBackgroundColor(Color.TRANSPARENT);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            mCloseLayout.setLayoutParams(params);

            RelativeLayout.LayoutParams btParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            btParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            btParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            mCloseBt = new ImageButton(mContext);
            mCloseBt.setLayoutParams(btParams);
            mCloseBt.setBackgroundResource(R.drawable.ui_x);

            if (mCloseListener != null)
                mCloseBt.setOnClickListener(mCloseListener);
            mCloseLayout.addView(mCloseBt);
            getAdLayout().addView(mCloseLayout);
        }

        return mCloseLayout;
    }

    /**
     * Keeps at most one updateLayout pending.
     */
    protected void setNeedsLayout() {
        if (!mNeedsLayout) {
            mNeedsLayout = true;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The flag is cleared before updateLayout, so a change made during the pass
                    // queues a new one.
                    mNeedsLayout = false;
                    updateLayout();
                }
            });
        }
    }

    /**
     * Returns early before the ad view exists. With closing enabled, the content layout shrinks by
     * the close icon's pixel height and moves down by it: root height 600 and icon height 60 give
     * a content layout 540 high whose top margin is the MAGRIN_Y margin plus 60. Without closing,
     * the strip is hidden and the content fills the root minus margins.
     */
    protected void updateLayout() {
        if (mAdView == null) {
            return;
        }

        if (mEnableClose) {
            getCloseLayout().setVisibility(View.VISIBLE);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // The close drawable is decoded only to read its height and is recycled right after.
            Bitmap closeBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ui_x, options);
            int height = closeBitmap.getHeight();
            if (height > 0) {
                RelativeLayout.LayoutParams params = getNativeAdLayoutParams(mAdParams.width, (mAdParams.height - height));

                // 更新Top
                params.topMargin += height;
                getNativeLayout().setLayoutParams(params);
            } else {
                Log.e("fungame", "mCloseBt height == 0");
            }
            closeBitmap.recycle();
        } else {
            if (mCloseLayout != null)
                mCloseLayout.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = getNativeAdLayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            getNativeLayout().setLayoutParams(params);
        }
    }

    /**
     * Inflates the ad view once into the content layout. The call-to-action button is made
     * non-clickable so taps reach the ad view's listener, and that listener reports clicks only
     * when a valid item is set.
     */
    protected void inflateNative(Context context) {
        if (mAdView == null) {
            mAdView = LayoutInflater.from(context).inflate(R.layout.nativead, null);
            getNativeLayout().addView(mAdView);

            mAdViewTitle = mAdView.findViewById(R.id.native_title);
            mAdViewContent = mAdView.findViewById(R.id.native_text);
            mAdViewButton = mAdView.findViewById(R.id.native_cta);
            mAdViewMainImage = mAdView.findViewById(R.id.native_main_image);

            mAdViewButton.setClickable(false);
        }

        setOnInstallListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItem != null && mItem.isValid()) {
                    MeltenoGameShow.setNativeIsClicked(mItem.tag, mItem.appPackage, mItem.storeURL, getToken());
                }
            }
        });
    }

    /**
     * Default root: a centered square whose side is the shorter screen side minus SPACE_X
     * converted by FGHelper.dipsToIntPixels. If that conversion gives 30 pixels, a 1080 by 1920
     * screen yields 1050.
     */
    protected RelativeLayout.LayoutParams getAdLayoutParams() {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        int w = Math.min(metrics.widthPixels, metrics.heightPixels);
        w = w - FGHelper.dipsToIntPixels(SPACE_X, mContext);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, w);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        return params;
    }

    /**
     * Applies MAGRIN_Y to top and bottom and MAGRIN_X to left and right, each converted with
     * FGHelper.dipsToIntPixels.
     */
    protected RelativeLayout.LayoutParams getNativeAdLayoutParams(int width, int height) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);

        int x = FGHelper.dipsToIntPixels(MAGRIN_X, mContext);

        params.topMargin = FGHelper.dipsToIntPixels(MAGRIN_Y, mContext);
        params.bottomMargin = params.topMargin;
        params.leftMargin = x;
        params.rightMargin = x;
        return params;
    }
}
