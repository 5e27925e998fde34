/*
 * Runs one banner placement inside a single lazily built DGAdBannerView that is attached to the ad
 * parent layout. showAD makes the view visible, and each refresh (the first call or a timer tick)
 * pops the best cached network banner into the view. When nothing usable is cached, refresh falls
 * back to a MAX banner view, which refreshes itself while it stays in place. The mVisible flag is
 * shared by onRefresh and the MAX load callback, so nothing is swapped in while the banner is
 * hidden. cleanAd tears everything down, and a later showAD rebuilds from an empty view.
 */
package com.ixnotia.admediation.placement;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.DGAdBannerView;
import com.ixnotia.admediation.DGAdCacheMgr;
import com.ixnotia.admediation.DGAdInfo;
import com.ixnotia.admediation.DGAdPlacement;
import com.ixnotia.admediation.adapter.DGAdBannerAdapter;
import com.ixnotia.admediation.common.DGAdTimer;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.max.DGAdMaxAd;
import com.ixnotia.admediation.type.DGAdAnchor;
import com.ixnotia.admediation.type.DGAdErrorCode;

/**
 * A banner placement. It shows in its own DGAdBannerView in the ad parent. While it is shown it
 * caches network banners and, on each refresh, puts the best cached one in; with none cached, the
 * MAX banner of its unit (with an Amazon bid on the phone or tablet slot) fills it.
 */
public class DGAdBannerPlacement extends DGAdPlacement implements DGAdBannerAdapter.Listener, MaxAdViewAdListener, MaxAdRevenueListener {
    /**
     * MAX unit for the fallback banner. When it is empty, a refresh with nothing cached reports a
     * failure with a null message.
     */
    private final String mUnitId;
    /**
     * Amazon slot for phones. It is chosen when the smallest screen width is under 600dp; an empty
     * value means a plain MAX load with no bid.
     */
    private final String mAmazonUnitId;
    private final String mAmazonPadUnitId;
    /**
     * Built on first use, so setPosition and setFrame called before showAD configure the same view
     * that later gets shown.
     */
    private DGAdBannerView mBannerView;
    /**
     * Null until the first fallback is needed. cleanAd destroys it and sets it back to null, so
     * the next fallback builds a new one.
     */
    private MaxAdView mMaxAdView;
    /**
     * Identity key for mMaxInfo. Repeated callbacks for the same MaxAd object reuse one DGAdInfo
     * instead of building a new one.
     */
    private MaxAd mMaxAd;
    private DGAdInfo mMaxInfo;
    /**
     * Checked by onRefresh and onAdLoaded, so a timer tick or a MAX load that finishes after
     * hideAD does not put a banner back.
     */
    private boolean mVisible = false;

    public DGAdBannerPlacement(String name, String unitId, String amazonUnitId, String amazonPadUnitId, DGAdPlacementListener listener) {
        super(name, listener);
        mUnitId = unitId;
        mAmazonUnitId = amazonUnitId;
        mAmazonPadUnitId = amazonPadUnitId;
        setAutoRefresh(true);
    }

    private DGAdBannerView getBannerView() {
        if (mBannerView == null) {
            mBannerView = new DGAdBannerView(DGAdUtils.getContext());
        }
        return mBannerView;
    }

    public void setPosition(boolean top, DGAdAnchor anchor) {
        getBannerView().setPosition(top, anchor);
    }

    public void setFrame(int left, int top, int width, int height, boolean enableMarket) {
        getBannerView().setFrame(left, top, width, height, enableMarket);
    }

    @Override
    public DGAdAdapter buildAdapter(String platform) {
        // Returns null when the configuration has no entry for this network.
        if (getPlatformInfo(platform) == null) return null;
        return new DGAdBannerAdapter(platform, getPlatformInfo(platform), getAdtype(), this);
    }

    /**
     * Shows the banner view and starts caching and refreshing. With now set, or while the view is
     * empty, it is refreshed at once.
     */
    @Override
    public void showAD(boolean now) {
        if (!isEnabled()) return;
        DGAdBannerView view = getBannerView();
        // The view is added only while it has no parent. cleanAd detaches it, so the next show
        // attaches it again.
        if (view.getParent() == null) {
            DGAdUtils.addView(DGAdUtils.getAdParentLayout(), view);
        }
        view.setVisibility(View.VISIBLE);
        mVisible = true;
        if (getCacheMgr() == null && getCacheMgrEx() != null) {
            getRequestMgrEx().launch();
            getCacheMgr().launch();
        }
        // Resumes the auto refresh that hideAD stopped.
        if (mMaxAdView != null) {
            mMaxAdView.startAutoRefresh();
        }
        // An empty view (the first show, or any show after cleanAd) is filled at once even when
        // now is false.
        if (now || view.getChildCount() == 0) {
            onRefresh(null);
        }
        if (getPlacementData() != null) {
            startRefreshTimer();
        }
    }

    @Override
    public void hideAD() {
        // Cleared first so that refresh ticks and MAX callbacks arriving after this point are
        // ignored.
        mVisible = false;
        stopRefreshTimer();
        if (mMaxAdView != null) {
            mMaxAdView.stopAutoRefresh();
        }
        if (mBannerView != null) {
            mBannerView.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the banner and lets go of every ad it holds.
     */
    public void cleanAd() {
        hideAD();
        // Drops the network banner currently in use, so it is no longer the current adapter.
        setCurrentAdapter(null);
        if (mMaxAdView != null) {
            // Detached before destroy so the banner view does not keep a destroyed view as its
            // child.
            DGAdUtils.removeView(mMaxAdView);
            mMaxAdView.destroy();
            mMaxAdView = null;
        }
        if (mBannerView != null) {
            // Leaves the view with no children, so the next showAD refreshes it immediately.
            mBannerView.removeAllViews();
            DGAdUtils.removeView(mBannerView);
        }
    }

    /**
     * Puts the best cached banner in; with none cached, the MAX banner is loaded unless it is
     * already there (MAX refreshes it itself).
     */
    @Override
    public void onRefresh(DGAdTimer timer) {
        if (!mVisible) return;
        // popCache is called only when hasCached reports something, so an empty cache gives null
        // here.
        DGAdAdapter adapter = hasCached() ? popCache() : null;
        // Only a banner adapter that has a view is shown. Any other popped adapter is invalidated
        // below, and the MAX fallback is used instead.
        if (adapter instanceof DGAdBannerAdapter && ((DGAdBannerAdapter) adapter).getBannerView() != null) {
            DGAdBannerAdapter banner = (DGAdBannerAdapter) adapter;
            // Points clicks and impressions of the popped banner to this placement.
            banner.setListener(this);
            // Taken before putInView replaces the child, so the code can tell whether the MAX
            // banner was the one being displaced.
            View old = getBannerView().getChildAt(0);
            setCurrentAdapter(banner);
            putInView(banner.getBannerView());
            // A displaced MAX view stays non-null but has no parent. Its auto refresh is stopped
            // here, and the detached-view branch below reloads it on a later fallback.
            if (old != null && old == mMaxAdView) {
                mMaxAdView.stopAutoRefresh();
            }
            mListener.onBannerDidRefresh(this, banner.getPlatformId());
            return;
        }
        if (adapter != null) {
            adapter.invalidate();
        }
        if (TextUtils.isEmpty(mUnitId)) {
            mListener.onBannerDidFailToRefresh(this, null);
        } else if (mMaxAdView == null) {
            loadMaxBanner();
        } else if (mMaxAdView.getParent() == null) {
            mMaxAdView.loadAd();
        }
    }

    private void loadMaxBanner() {
        Activity activity = DGAdUtils.getActivity();
        mMaxAdView = new MaxAdView(mUnitId, activity);
        mMaxAdView.setListener(this);
        mMaxAdView.setRevenueListener(this);
        // Example: a 360dp phone gets the phone slot and a 320x50 size; an 800dp tablet gets the
        // pad slot and a 728x90 size.
        boolean tablet = activity.getResources().getConfiguration().smallestScreenWidthDp >= 600;
        String amazonSlot = tablet ? mAmazonPadUnitId : mAmazonUnitId;
        if (TextUtils.isEmpty(amazonSlot)) {
            mMaxAdView.loadAd();
        } else {
            DTBAdSize size = tablet ? new DTBAdSize(728, 90, amazonSlot) : new DTBAdSize(320, 50, amazonSlot);
            final MaxAdView view = mMaxAdView;
            // The method references are bound to this view when they are created, so the Amazon
            // bid step receives this view's setLocalExtraParameter and loadAd as callbacks.
            DGAdMaxAd.loadWithAmazon(size, view::setLocalExtraParameter, view::loadAd);
        }
    }

    private void putInView(View adView) {
        DGAdBannerView bannerView = getBannerView();
        // The method returns early when the view is already the child, so re-showing the same
        // banner does not remove it and add it again.
        if (adView.getParent() == bannerView) return;
        bannerView.removeAllViews();
        // A View can have only one parent, so it is detached from any former holder before it is
        // added here.
        DGAdUtils.removeView(adView);
        bannerView.addView(adView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    private DGAdInfo maxInfoOf(MaxAd ad) {
        // Compared by reference: a new MaxAd object rebuilds the info, while the same object
        // returns the info built before.
        if (ad != mMaxAd) {
            mMaxAd = ad;
            mMaxInfo = DGAdInfo.build(ad, 0, null);
        }
        return mMaxInfo;
    }

    // ----- network banners -----

    @Override
    public void onBannerStart(DGAdBannerAdapter instance) {
        mListener.onStartLoad(getAdtype(), getPlacement());
    }

    @Override
    public void onBannerLoaded(DGAdBannerAdapter instance) {
        onAdapterLoaded(instance);
    }

    @Override
    public void onBannerFailed(DGAdBannerAdapter instance, DGAdErrorCode errorCode) {
        onAdapterFailed(instance, errorCode);
    }

    @Override
    public void onBannerClicked(DGAdBannerAdapter instance) {
        mListener.onPlacementClick(this, instance.getAdInfo(), instance);
    }

    @Override
    public void onBannerImpression(DGAdBannerAdapter instance) {
        mListener.onPlacementImpression(this, instance.getAdInfo(), instance);
    }

    // ----- the MAX banner -----

    @Override
    public void onAdLoaded(MaxAd ad) {
        // Ignores loads that finish while the banner is hidden, or after cleanAd has destroyed the
        // view.
        if (!mVisible || mMaxAdView == null) return;
        mListener.onPlacementFilled(this, maxInfoOf(ad));
        // The MAX banner takes the slot, so no network adapter remains current.
        setCurrentAdapter(null);
        putInView(mMaxAdView);
        // Restarts the auto refresh that was stopped when a network banner displaced this view.
        mMaxAdView.startAutoRefresh();
        mListener.onBannerDidRefresh(this, ad.getNetworkName());
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        mListener.onBannerDidFailToRefresh(this, error.getMessage());
    }

    /**
     * MAX reports no display for banners: its paid revenue marks the impression.
     */
    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        // Both the impression and the revenue report come from the same paid event and carry the
        // same info object.
        mListener.onPlacementImpression(this, maxInfoOf(ad), ad);
        mListener.onRevenuePaid(this, maxInfoOf(ad), ad);
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        mListener.onPlacementClick(this, maxInfoOf(ad), ad);
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
    }

    @Override
    public void onAdHidden(MaxAd ad) {
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
    }

    @Override
    public void onAdExpanded(MaxAd ad) {
    }

    @Override
    public void onAdCollapsed(MaxAd ad) {
    }
}
