package com.ixnotia.admediation.placement;

import android.widget.RelativeLayout;

import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.DGAdPlacement;
import com.ixnotia.admediation.adapter.DGAdNativeAdapter;

/**
 * A native placement: hands out its best cached native ad, which it then holds as its current one,
 * and keeps the layout the native ad is to take.
 */
public class DGAdNativePlacement extends DGAdPlacement {
    private RelativeLayout.LayoutParams mLayoutParams;

    public DGAdNativePlacement(String name, DGAdPlacementListener listener) {
        super(name, listener);
    }

    public DGAdNativeAdapter getNativeAd() {
        DGAdAdapter adapter = hasCached() ? popCache() : null;
        if (!(adapter instanceof DGAdNativeAdapter)) return null;
        setCurrentAdapter(adapter);
        return (DGAdNativeAdapter) adapter;
    }

    public void setLayoutParams(RelativeLayout.LayoutParams params) {
        mLayoutParams = params;
    }
}
