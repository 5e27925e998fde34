/*
 * Loads one AdMob native ad per loadNativeAd call through an AdLoader. Its result, impression and
 * click go to the listener set with setAdListener, which each callback reads at the moment it
 * fires. onInvalidate clears that listener, so later callbacks are dropped, and an ad that arrives
 * afterwards is destroyed at once. The loaded ad is wrapped in AdmobNativeAd. Its createAdView
 * nests the registered renderer's layout inside a NativeAdView, and its prepare and clear expect
 * that NativeAdView.
 */
package com.ixnotia.admediation.natives;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.ixnotia.admediation.ConvertError;
import com.ixnotia.admediation.DGAdConfig;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.event.DGAdNativeCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.Map;

/**
 * AdMob's native ads (built by DGAdNativeFactory by this class name): loads one native ad for the
 * placement's "platform_id" and hands it on as a DGAdNativeAd, shown inside the SDK's NativeAdView
 * so that AdMob counts its impression and clicks.
 */
public class GooglePlayServicesNative extends DGAdNativeCustomEvent {
    /**
     * Unit id from the most recent loadNativeAd call; sdkPlacementId prefers it over the extras.
     */
    private String mUnitId;

    @Override
    public String sdkPlacementId(Map<String, Object> extras) {
        if (!TextUtils.isEmpty(mUnitId)) {
            return mUnitId;
        }
        // Before any load, or after a load with an empty id, the id comes straight from the
        // extras; null extras give null.
        return extras != null ? (String) extras.get(DGAdConfig.PLACEMENT_ID_ADMOB) : null;
    }

    @Override
    public void loadNativeAd(Context context, Listener listener, Map<String, Object> localExtras) {
        setAdListener(listener);
        // localExtras must not be null here, and the value stored under the AdMob key must be a
        // String.
        mUnitId = (String) localExtras.get(DGAdConfig.PLACEMENT_ID_ADMOB);
        // A null context or an empty unit id fails at once with a configuration error, and AdMob
        // is never called.
        if (context == null || TextUtils.isEmpty(mUnitId)) {
            DGAdLog.e("GooglePlayServicesNative: bad config %s", localExtras);
            listener.onNativeAdFailed(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        new AdLoader.Builder(context, mUnitId)
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        if (getAdListener() != null) {
                            getAdListener().onNativeAdLoaded(new AdmobNativeAd(nativeAd));
                        } else {
                            // With no listener the ad has no one to own it, so it is destroyed
                            // here.
                            nativeAd.destroy();
                        }
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        if (getAdListener() != null) {
                            // AdMob's numeric error code is converted to the mediation's error
                            // code.
                            getAdListener().onNativeAdFailed(ConvertError.fromAdmob(adError.getCode()));
                        }
                    }

                    @Override
                    public void onAdImpression() {
                        if (getAdListener() != null) {
                            getAdListener().onNativeAdImpression();
                        }
                    }

                    @Override
                    public void onAdClicked() {
                        if (getAdListener() != null) {
                            getAdListener().onNativeAdClicked();
                        }
                    }
                })
                .build()
                .loadAd(new AdRequest.Builder().build());
    }

    /**
     * A loaded ad stays with whoever shows it (DGAdNativeAd.destroy); only the callbacks stop.
     */
    @Override
    public void onInvalidate() {
        setAdListener(null);
    }

    private static class AdmobNativeAd extends DGAdNativeAd {
        private final NativeAd mNativeAd;

        AdmobNativeAd(NativeAd nativeAd) {
            mNativeAd = nativeAd;
        }

        @Override
        public String getTitle() {
            return mNativeAd.getHeadline();
        }

        @Override
        public String getText() {
            return mNativeAd.getBody();
        }

        @Override
        public String getCallToAction() {
            return mNativeAd.getCallToAction();
        }

        @Override
        public View createAdView(Context context, ViewGroup parent) {
            // The returned root is the NativeAdView, filling its parent, with the renderer's
            // layout as its only child. This is what lets prepare and clear cast the view they
            // receive.
            NativeAdView adView = new NativeAdView(context);
            adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // adView is passed to the inflater only for layout parameters; the inflated view is
            // then added to it here.
            adView.addView(super.createAdView(context, adView));
            return adView;
        }

        @Override
        public void prepare(View view) {
            ((NativeAdView) view).setNativeAd(mNativeAd);
        }

        @Override
        public void clear(View view) {
            ((NativeAdView) view).destroy();
        }

        @Override
        public void destroy() {
            // Releases the AdMob ad itself, which is separate from the view that clear destroys.
            mNativeAd.destroy();
        }
    }
}
