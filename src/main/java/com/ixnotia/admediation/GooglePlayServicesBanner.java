/*
 * Loads an AdMob banner for the mediation layer's banner custom event. loadBanner validates the
 * unit id and requested width and height, maps them to an AdSize through calculateAdSize, tears
 * down any previous AdView, and then builds and loads a new one. Its AdListener forwards
 * impression, load failure, open (reported as a click) and load to the adapter listener, and the
 * loaded AdView is handed over in onBannerLoaded. onInvalidate clears the listener and destroys
 * the view, and every callback checks for a null listener.
 */
package com.ixnotia.admediation;

import android.content.Context;
import android.os.Bundle;

import com.ixnotia.admediation.common.DGAdDips;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.event.DGAdBannerCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.util.Map;

/**
 * Banner custom event that uses Admob.
 */
public class GooglePlayServicesBanner extends DGAdBannerCustomEvent {
    public static final String UNIT_ID_KEY = "platform_id";

    private String mUnitId = null;
    private AdView mAdView = null;
    /**
     * Static, so the adaptive size is computed once and then shared by every instance; later
     * screen changes do not recompute it.
     */
    private static AdSize sAdSize;

    @Override
    public String sdkPlacementId(Map<String, Object> extras) {
        // Prefers the unit id from the last load, falls back to the extras, and returns null when
        // neither has it.
        if (mUnitId != null && !mUnitId.isEmpty()) {
            return mUnitId;
        }
        if (extras.containsKey(UNIT_ID_KEY)) {
            return (String) extras.get(UNIT_ID_KEY);
        }
        return null;
    }

    @Override
    public void loadBanner(Context context, DGAdBannerCustomEventListener adapterListener, Map<String, Object> extras) {
        setAdListener(adapterListener);
        if (context == null || !extrasAreValid(extras)) {
            {
                if (context == null) {
                    DGAdLog.e("GooglePlayServicesBanner context is null!");
                }
                if (!extrasAreValid(extras)) {
                    DGAdLog.e("GooglePlayServicesBanner extras invalid:%s", extras.toString());
                }
                getAdListener().onBannerFailed(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
            }
            return;
        }
        mUnitId = (String) extras.get(UNIT_ID_KEY);

        // Validation checks only that these keys are present; their values are unboxed as Integer.
        int adWidth = (Integer) extras.get("adWidth");
        int adHeight = (Integer) extras.get("adHeight");

        AdSize size = calculateAdSize(context, adWidth, adHeight);
        // Null means the request exceeds every fixed size while adaptive banners are off.
        if (size == null) {
            getAdListener().onBannerFailed(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        // The old view is torn down before the new one replaces it in mAdView.
        cleanAdView();

        mAdView = new AdView(context);
        mAdView.setAdUnitId(mUnitId);
        DGAdLog.d("GooglePlayServicesBanner unitId=%s", mAdView.getAdUnitId());
        mAdView.setAdSize(size);

        mAdView.setAdListener(new AdListener() {

            @Override
            public void onAdImpression() {
                DGAdLog.d("GooglePlayServicesBanner onAdImpression");
                if (getAdListener() != null) {
                    getAdListener().onBannerImpression();
                }
            }

            @Override
            public void onAdClosed() {
                DGAdLog.v("GooglePlayServicesBanner onAdClosed");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                DGAdLog.v("GooglePlayServicesBanner onAdFailedToLoad:%s", adError);
                if (getAdListener() != null) {
                    getAdListener().onBannerFailed(ConvertError.fromAdmob(adError.getCode()));
                }
            }

            @Override
            public void onAdOpened() {
                DGAdLog.v("GooglePlayServicesBanner onAdOpened");
                if (getAdListener() != null) {
                    getAdListener().onBannerClicked();
                }
            }

            @Override
            public void onAdLoaded() {
                DGAdLog.v("GooglePlayServicesBanner onAdLoaded");
                if (getAdListener() != null) {
                    getAdListener().onBannerLoaded(mAdView);
                }
            }

            @Override
            public void onAdClicked() {
                DGAdLog.d("GooglePlayServicesBanner onAdClicked");
            }
        });
        try {
            DGAdLog.v("GooglePlayServicesBanner loadAd");
            Bundle networkExtras = new Bundle();
            // A fixed value is passed under "IABUSPrivacy_String" in the AdMobAdapter network
            // extras of every request.
            networkExtras.putString("IABUSPrivacy_String", "1YNN");
            AdRequest.Builder builder = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, networkExtras);
            mAdView.loadAd(builder.build());
        } catch (NoClassDefFoundError e) {
            getAdListener().onBannerFailed(DGAdErrorCode.NO_FILL);
        }
    }

    private boolean extrasAreValid(Map<String, Object> extras) {
        return extras.containsKey(UNIT_ID_KEY) &&
                extras.containsKey("adWidth") &&
                extras.containsKey("adHeight");
    }

    private AdSize calculateAdSize(Context context, int adWidth, int adHeight) {
        // An exact 300x250 request always gets MEDIUM_RECTANGLE, even with adaptive banners on;
        // other sizes take the first fixed size that fits in order: 320x50 gives BANNER, 468x60
        // gives FULL_BANNER, 700x90 gives LEADERBOARD, and 800x90 gives null.
        if (adWidth == AdSize.MEDIUM_RECTANGLE.getWidth() &&
                adHeight == AdSize.MEDIUM_RECTANGLE.getHeight()) {
            return AdSize.MEDIUM_RECTANGLE;
        }

        if (DGAdUtils.isAdmobAdaptiveBannerOn()) {
            if (sAdSize == null) {
                // The shorter screen side is used, so the adaptive width fits in either
                // orientation.
                final int maxWidth = Math.min(DGAdDips.screenWidthAsIntDips(context), DGAdDips.screenHeightAsIntDips(context));
                sAdSize = AdSize.getPortraitAnchoredAdaptiveBannerAdSize(context, maxWidth);
            }

            return sAdSize;
        } else {
            if (adWidth <= AdSize.BANNER.getWidth() &&
                    adHeight <= AdSize.BANNER.getHeight()) {
                return AdSize.BANNER;
            } else if (adWidth <= AdSize.MEDIUM_RECTANGLE.getWidth() &&
                    adHeight <= AdSize.MEDIUM_RECTANGLE.getHeight()) {
                return AdSize.MEDIUM_RECTANGLE;
            } else if (adWidth <= AdSize.FULL_BANNER.getWidth() &&
                    adHeight <= AdSize.FULL_BANNER.getHeight()) {
                return AdSize.FULL_BANNER;
            } else if (adWidth <= AdSize.LEADERBOARD.getWidth() &&
                    adHeight <= AdSize.LEADERBOARD.getHeight()) {
                return AdSize.LEADERBOARD;
            } else {
                return null;
            }
        }
    }

    private void cleanAdView() {
        if (mAdView != null) {
            // The listener is detached before destroy so that the old view cannot report to the
            // adapter listener.
            mAdView.setAdListener(null);
            DGAdUtils.removeView(mAdView);
            mAdView.destroy();
            mAdView = null;
        }
    }

    @Override
    public void onInvalidate() {
        // After this, sdkPlacementId falls back to the extras, and callbacks from the destroyed
        // view have no listener.
        mUnitId = null;
        setAdListener(null);
        cleanAdView();
    }

}
