/*
 * Displays one banner ad as a 320 by 50 dp view pinned to an edge or corner of a RelativeLayout
 * parent. It is filled from an FGAppBannerItem with a title, the first description line, an icon
 * and an install button. One shared instance is built on first request and starts invisible.
 * Construction inflates the layout, hides the content until an item arrives, and installs a
 * listener that reports taps. mHasData ties together clickability and child visibility, and
 * mShowBackground decides whether the background stays visible while the banner is empty.
 */
package com.lanvavo.diguogameshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * <pre>
 * Singleton relative layout that shows a banner ad item: icon, title, description, install button and background.
 * </pre>
 */
public class FGBannerView extends RelativeLayout {

    private static FGBannerView mInstance = null;

    /**
     * Later calls return the instance built from the first context and ignore their argument.
     */
    public static synchronized FGBannerView getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new FGBannerView(context);
            mInstance.setVisibility(View.INVISIBLE);
        }
        return mInstance;
    }

    // banner对齐参数
    private int mLayoutV = RelativeLayout.ALIGN_PARENT_BOTTOM;
    private int mLayoutH = RelativeLayout.ALIGN_PARENT_RIGHT;
    private LinearLayout mBgLayout;

    /**
     * hAlign 0 aligns left, 1 adds CENTER_IN_PARENT, and any other value aligns right; top picks
     * the top edge instead of the bottom. Layout params are rebuilt only when a rule changes, so
     * repeating the same values does nothing.
     */
    public void setPosition(boolean top, int hAlign) {
        int vertical = top ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM;
        int horizontal = RelativeLayout.ALIGN_PARENT_RIGHT;
        if (0 == hAlign)
            horizontal = RelativeLayout.ALIGN_PARENT_LEFT;
        else if (1 == hAlign)
            horizontal = RelativeLayout.CENTER_IN_PARENT;

        if (mLayoutV != vertical || mLayoutH != horizontal) {
            mLayoutV = vertical;
            mLayoutH = horizontal;
            setLayoutParams(getBannerLayoutParams());
        }
    }

    /**
     * Banner大小设置
     *
     * @return
     */
    protected android.widget.RelativeLayout.LayoutParams getBannerLayoutParams() {
        // Sizes are converted from dp with the screen density and then truncated, so at density
        // 2.0 the banner is 640 by 100 pixels.
        int adWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                320, mContext.getResources().getDisplayMetrics());
        int adHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                50, mContext.getResources().getDisplayMetrics());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(adWidth, adHeight);
        params.addRule(mLayoutV);
        params.addRule(mLayoutH, RelativeLayout.TRUE);
        return params;
    }


    /**
     * default constructor
     */
    public FGBannerView(Context context) {
        super(context);
        inflateBanner(context);
    }

    private Context mContext = null;

    /**
     * ad banner layout, holds the views inflated from banner.xml.
     */
    private RelativeLayout mBannerLayout = null;

    private void inflateBanner(Context context) {
        // mContext must be set before getBannerLayoutParams runs below, because that method reads
        // the display metrics from it.
        mContext = context;
        if (mBannerLayout == null) {
            // The layout is inflated without a root and then added as the only child of this view.
            mBannerLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.banner, null);
            addView(mBannerLayout);

            mTitle = mBannerLayout.findViewById(R.id.title);
            mContent = mBannerLayout.findViewById(R.id.content);
            mIcon = mBannerLayout.findViewById(R.id.icon);
            mInstall = mBannerLayout.findViewById(R.id.install);
            mBgLayout = mBannerLayout.findViewById(R.id.bg);

            // A non-clickable button leaves taps to the banner itself, whose listener is set
            // below.
            mInstall.setClickable(false);
        }
        // hide content until an item is set
        setNoContent(true);
        // set ads holder layout size
        setLayoutParams(getBannerLayoutParams());

        // Each tap on a banner that has content is reported through
        // MeltenoGameShow.setBannerIsClicked.
        setOnInstallListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MeltenoGameShow.setBannerIsClicked();
            }
        });
    }

    /**
     * App Bean
     */
    protected FGAppBannerItem mItem = null;

    // Whether a non-empty item is set.
    protected boolean mHasData = false;
    protected boolean mShowBackground = true;

    public FGAppBannerItem getItem() {
        return mItem;
    }

    /**
     * item must be non-null. An empty item hides the content views and makes the banner
     * unclickable, but its text is still copied in. Only descriptions[0] is shown. The icon
     * changes only when localImagePath decodes; otherwise the previous bitmap stays.
     */
    public void setItem(FGAppBannerItem item) {
        mItem = item;

        setNoContent(item.isEmpty());

        mTitle.setText(mItem.name);

        if (item.descriptions != null && item.descriptions.length > 0) {
            mContent.setText(mItem.descriptions[0]);
        } else {
            mContent.setText("");
        }
        // load ad icon from local file
        if (mItem.localImagePath != null
                && !TextUtils.isEmpty(mItem.localImagePath)) {
            Bitmap icon = BitmapFactory.decodeFile(mItem.localImagePath);
            if (icon != null) {
                setAppIconBitmap(icon);
            } else {
                Log.e("fungame", "FGBannerView:Bitmap failed!");
            }
        }
    }

    /**
     * update ad bodytext
     *
     * @param content
     */
    public void switchContent(String content) {
        if (content != null) {
            mContent.setText(content);
        }
    }

    /**
     * Current icon bitmap
     */
    protected Bitmap mAdImage = null;


    /**
     * Sets the icon bitmap, recycling the previous one.
     *
     * @param adImage Bitmap
     */
    public void setAppIconBitmap(Bitmap adImage) {
        // The old bitmap is recycled before the swap, so a bitmap passed in earlier must not be
        // drawn anywhere else afterwards.
        if (mAdImage != null) {
            mAdImage.recycle();
        }

        mAdImage = adImage;
        mIcon.setImageBitmap(mAdImage);
    }

    private TextView mTitle;
    private TextView mContent;
    private ImageView mIcon;
    private Button mInstall;

    /**
     * When show is false, the background follows mHasData: visible with content, invisible without
     * it.
     */
    public void setShowBackground(boolean show) {
        mShowBackground = show;
        if (show) {
            mBgLayout.setVisibility(View.VISIBLE);
        } else {
            mBgLayout.setVisibility(mHasData ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setOnInstallListener(OnClickListener listener) {
        // Clickability mirrors mHasData at the time of the call.
        setClickable(mHasData);
        setOnClickListener(listener);
    }

    /**
     * This is the single place that keeps mHasData, banner clickability and child visibility in
     * step; the background stays visible whenever mShowBackground is true.
     */
    private void setNoContent(boolean nocontent) {
        mHasData = !nocontent;
        setClickable(mHasData);
        int visi = mHasData ? View.VISIBLE : View.INVISIBLE;
        mIcon.setVisibility(visi);
        mTitle.setVisibility(visi);
        mContent.setVisibility(visi);
        mInstall.setVisibility(visi);
        if (mShowBackground) {
            mBgLayout.setVisibility(View.VISIBLE);
        } else {
            mBgLayout.setVisibility(visi);
        }
    }
}
