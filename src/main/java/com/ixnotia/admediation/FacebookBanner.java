/*
 * Adapts a Facebook ads banner to the mediation banner event. loadBanner validates the extras,
 * picks an AdSize from the requested height, replaces any previous AdView and loads it with or
 * without a bid payload. The SDK's AdListener callbacks are then forwarded to the listener set at
 * load. onInvalidate detaches that listener and destroys the view, so later callbacks are dropped.
 */
package com.ixnotia.admediation;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.event.DGAdBannerCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.Map;

public class FacebookBanner  extends DGAdBannerCustomEvent implements AdListener {

    public static final String PLACEMENT_ID_KEY = "platform_placement_id";
    private String mPlacementId = null;

    private AdView mAdView = null;

    @Override
    public String sdkPlacementId(final Map<String, Object> extras) {
        if (mPlacementId != null && !mPlacementId.isEmpty()) {
            return mPlacementId;
        }
        if (extras.containsKey(PLACEMENT_ID_KEY)) {
            return (String) extras.get(PLACEMENT_ID_KEY);
        }
        return null;
    }

    @Override
    public void loadBanner(final Context context,
                           final DGAdBannerCustomEventListener customEventBannerListener,
                           final Map<String, Object> serverExtras) {
        // Set first so the configuration failures below can be reported through it.
        setAdListener(customEventBannerListener);
        if (context == null || !extrasAreValid(serverExtras)) {
            if (context == null) {
                DGAdLog.e("FacebookBanner context is null!");
            }
            if (!extrasAreValid(serverExtras)) {
                DGAdLog.e("FacebookBanner extras invalid:%s", serverExtras.toString());
            }
            getAdListener().onBannerFailed(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        final String payload = (String) serverExtras.get("bid_payload");
        mPlacementId = (String) serverExtras.get(PLACEMENT_ID_KEY);

        // adWidth and adHeight must be Integer values; the width is read but only the height
        // selects the size.
        int width = (Integer) serverExtras.get("adWidth");
        int height = (Integer) serverExtras.get("adHeight");
        AdSupports.checkFacebookInit(context);
        AdSize size = calculateAdSize(width, height);
        if (size == null) {
            getAdListener().onBannerFailed(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        // Any view from an earlier load is removed and destroyed before the new one replaces it.
        cleanAdView();
        mAdView = new AdView(context, mPlacementId, size);
        DGAdLog.d("FacebookBanner placementId=%s", mAdView.getPlacementId());
        if (payload == null) { // No-Bid
            final AdView.AdViewLoadConfig loadAdConfig =
                    mAdView.buildLoadAdConfig().withAdListener(this).build();
            mAdView.loadAd(loadAdConfig);
        } else { // Has-Bid
            final AdView.AdViewLoadConfig loadAdConfig =
                    mAdView.buildLoadAdConfig().withAdListener(this).withBid(payload).build();
            mAdView.loadAd(loadAdConfig);
        }
    }

    private boolean extrasAreValid(final Map<String, Object> serverExtras) {
        return serverExtras.containsKey(PLACEMENT_ID_KEY) &&
                serverExtras.containsKey("adWidth") &&
                serverExtras.containsKey("adHeight");
    }


    /**
     * Picks the smallest standard height that fits the request: e.g. 60 gives BANNER_HEIGHT_90,
     * 250 gives RECTANGLE_HEIGHT_250, 300 gives null.
     */
    private AdSize calculateAdSize(int width, int height) {
        if (height <= AdSize.BANNER_HEIGHT_50.getHeight()) {
            // The height in dp is at most 50.
            return AdSize.BANNER_HEIGHT_50;
        } else if (height <= AdSize.BANNER_HEIGHT_90.getHeight()) {
            // The height in dp is at most 90.
            return AdSize.BANNER_HEIGHT_90;
        } else if (height <= AdSize.RECTANGLE_HEIGHT_250.getHeight()) {
            // The height in dp is at most 250.
            return AdSize.RECTANGLE_HEIGHT_250;
        } else {
            // If the height does not match any of the above cases, then return null.
            return null;
        }
    }

    /**
     * Detaches the view from its parent through DGAdUtils.removeView before destroying it.
     */
    private void cleanAdView() {
        if (mAdView != null) {
            DGAdUtils.removeView(mAdView);
            mAdView.destroy();
            mAdView = null;
        }
    }

    @Override
    public void onInvalidate() {
        // Clearing the listener first means callbacks arriving later find null and are ignored.
        setAdListener(null);
        cleanAdView();
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        DGAdLog.v("FacebookBanner onError:%d", adError.getErrorCode());
        if (getAdListener() != null) {
            // SDK error codes are mapped to the mediation error type by ConvertError.fromFacebook.
            getAdListener().onBannerFailed(ConvertError.fromFacebook(adError.getErrorCode()));
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        DGAdLog.v("FacebookBanner onAdLoaded");
        if (getAdListener() != null) {
            // Hands the loaded AdView itself to the listener.
            getAdListener().onBannerLoaded(mAdView);
        }
    }

    @Override
    public void onAdClicked(Ad ad) {
        DGAdLog.v("FacebookBanner onAdClicked");
        if (getAdListener() != null) {
            getAdListener().onBannerClicked();
        }
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        DGAdLog.v("FacebookBanner onLoggingImpression");
        if (getAdListener() != null) {
            getAdListener().onBannerImpression();
        }
    }

}
