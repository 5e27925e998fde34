/*
 * Container layout for a banner ad, sized from a shared dp size converted to pixels. It is placed
 * either by parent-alignment rules chosen through setPosition, starting at bottom-right, or by
 * absolute pixel margins from setFrame. A positive bottom margin from DGAdUtils overrides the
 * alignment rules.
 */
package com.ixnotia.admediation;

import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.widget.RelativeLayout;

import com.ixnotia.admediation.common.DGAdDips;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.type.DGAdAnchor;

public class DGAdBannerView extends RelativeLayout {
    /**
     * Size in dp shared by every banner, converted to pixels each time layout params are built; it
     * defaults to 320 by 50.
     */
    private static Point sBannerSize = new Point(320, 50);

    public static Point getBannerSize() {
        return sBannerSize;
    }

    public static int getBannerWidthInPixels() {
        return (int)DGAdDips.asFloatPixels(sBannerSize.x, DGAdUtils.getContext());
    }

    public static int getBannerHeightInPixels() {
        return (int)DGAdDips.asFloatPixels(sBannerSize.y, DGAdUtils.getContext());
    }

    /**
     * A null value is ignored. The new size applies only to layout params built afterwards, not to
     * params already set on a banner.
     */
    public static void setBannerSize(Point value) {
        if (null == value) {
            return;
        }

        sBannerSize = value;
    }

    private int mLayoutV;
    private int mLayoutH;

    public DGAdBannerView(Context context) {
        super(context);

        mLayoutV = RelativeLayout.ALIGN_PARENT_BOTTOM;
        mLayoutH = RelativeLayout.ALIGN_PARENT_RIGHT;

        setLayoutParams(getBannerLayoutParams());
    }

    public void setPosition(boolean top, DGAdAnchor anchor) {
        int layoutV = top ?  RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM;

        int layoutH;
        if (DGAdAnchor.Left == anchor) {
            layoutH = RelativeLayout.ALIGN_PARENT_LEFT;
            setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        } else if (DGAdAnchor.Center == anchor) {
            layoutH = RelativeLayout.CENTER_IN_PARENT;
            setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        } else {
            layoutH = RelativeLayout.ALIGN_PARENT_RIGHT;
            setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        }

        // Layout params are rebuilt only when the alignment changes, while the content gravity is
        // set on every call.
        if ((mLayoutV != layoutV) || (mLayoutH != layoutH)) {
            mLayoutV = layoutV;
            mLayoutH = layoutH;

            setLayoutParams(getBannerLayoutParams());
        }
    }

    public void setFrame(float left, float top, float width, float height, boolean isUnityTopAnchor) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)width, (int)height);
        params.leftMargin = (int) left;
        // Here top is measured up from the parent's bottom: a parent height of 1920 and top 200
        // give topMargin 1720.
        if (isUnityTopAnchor) {
            params.topMargin = DGAdUtils.getAdParentSize().y - (int)top;
        } else {
            params.topMargin = (int) top;
        }

        setLayoutParams(params);
    }

    protected RelativeLayout.LayoutParams getBannerLayoutParams()
    {
        int bannerWidth = getBannerWidthInPixels();
        int bannerHeight = getBannerHeightInPixels();

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bannerWidth, bannerHeight);

        // 有底部留边时, 手动计算顶部偏移
        int bottomMargin = DGAdUtils.getBottomMargin();
        // A parent height of 1920, a 150 px banner and a margin of 100 give topMargin 1670. In
        // this case the alignment rules, and so setPosition's choice, are not applied.
        if (bottomMargin > 0) {
            params.topMargin = DGAdUtils.getAdParentSize().y - bannerHeight - bottomMargin;
        } else {
            params.addRule(mLayoutV);
            // CENTER_IN_PARENT also centres vertically.
            params.addRule(mLayoutH, RelativeLayout.TRUE);
        }

        return params;
    }
}
