/*
 * Loads and shows an AdMob interstitial for the mediation layer's interstitial custom event.
 * loadInterstitial stores the context and validates the unit id, then calls InterstitialAd.load;
 * its callback keeps the loaded ad and attaches a paid-event listener that forwards revenue.
 * showInterstitial attaches a full-screen callback and shows the ad on the stored context cast to
 * Activity, so the context given to load must be an Activity. Dismissal, failure to show and
 * onInvalidate each drop the ad, so isReady is true only between a successful load and the end of
 * its showing.
 */
package com.ixnotia.admediation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.event.DGAdInterstitialCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.Map;

/**
 * Interstitial custom event that uses Admob.
 */
public class GooglePlayServicesInterstitial extends DGAdInterstitialCustomEvent {
    public static final String UNIT_ID_KEY = "platform_id";

    private String mUnitId = null;
    private InterstitialAd mInterstitial = null;
    /**
     * Kept from the load for show(), where it is cast to Activity.
     */
    private Context mContext;

    private static boolean sShown;

    private boolean extrasAreValid(Map<String, Object> extras) {
        return extras.containsKey(UNIT_ID_KEY);
    }

    @Override
    public String sdkPlacementId(Map<String, Object> extras) {
        if (mUnitId != null && !mUnitId.isEmpty()) {
            return mUnitId;
        }
        if (extras.containsKey(UNIT_ID_KEY)) {
            return (String) extras.get(UNIT_ID_KEY);
        }
        return null;
    }

    @Override
    public void loadInterstitial(Context context, Listener adapterListener, Map<String, Object> extras) {
        // The context and listener are stored before validation, so a configuration failure is
        // still reported.
        mContext = context;
        setAdListener(adapterListener);
        if (context == null || !extrasAreValid(extras)) {
            if (context == null) {
                DGAdLog.e("GooglePlayServicesInterstitial context is null!");
            }
            if (!extrasAreValid(extras)) {
                DGAdLog.e("GooglePlayServicesInterstitial extras invalid:%s", extras.toString());
            }
            getAdListener().onInterstitialFailed(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        mUnitId = (String) extras.get(UNIT_ID_KEY);
        DGAdLog.d("GooglePlayServicesInterstitial load unitId=%s", mUnitId);
        Bundle networkExtras = new Bundle();
        // The same fixed value under "IABUSPrivacy_String" as the banner adapter sends.
        networkExtras.putString("IABUSPrivacy_String", "1YNN");
        AdRequest.Builder builder = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, networkExtras);
        InterstitialAd.load(context, mUnitId, builder.build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        // Each successful load replaces the held ad reference.
                        mInterstitial = interstitialAd;
                        mInterstitial.setOnPaidEventListener(new OnPaidEventListener() {
                            @Override
                            public void onPaidEvent(AdValue adValue) {
                                // After onInvalidate there is no listener to report to.
                                if (getAdListener() == null) {
                                    return;
                                }
                                // Precision type 0 (unknown) is reported as a revenue of zero;
                                // otherwise valueMicros is divided by 1000.0, so 2,500,000 becomes
                                // 2500.0, together with the ad's currency code.
                                if (adValue.getPrecisionType() == 0){
                                    getAdListener().onRevenuePaid(0,"USD");
                                }else{
                                    getAdListener().onRevenuePaid(adValue.getValueMicros()/1000.0,adValue.getCurrencyCode());
                                }
                            }
                        });
                        DGAdLog.d("GooglePlayServicesInterstitial onAdLoaded unitId=%s", mUnitId);
                        if (getAdListener() != null) {
                            getAdListener().onInterstitialLoaded();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        DGAdLog.d("GooglePlayServicesInterstitial onAdFailedToLoad:%s unitId=%s", loadAdError, mUnitId);
                        if (getAdListener() != null) {
                            getAdListener().onInterstitialFailed(ConvertError.fromAdmob(loadAdError.getCode()));
                        }
                    }
                });
    }

    @Override
    public boolean isReady() {
        // Checks only that an ad is held; showing or invalidating clears it.
        return (mInterstitial != null);
    }

    @Override
    public void showInterstitial() {
        if (isReady()) {
            // The callback is attached just before show, so the showing events reach this
            // instance's listener.
            mInterstitial.setFullScreenContentCallback(
                    new FullScreenContentCallback() {

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Clearing the ad makes isReady false, so a second show reports a
                            // dismissal instead of replaying.
                            mInterstitial = null;
                            DGAdLog.d("GooglePlayServicesInterstitial onAdDismissedFullScreenContent unitId=%s", mUnitId);
                            if (getAdListener() != null) {
                                getAdListener().onInterstitialDismissed();
                            }
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            DGAdLog.e("GooglePlayServicesInterstitial onAdFailedToShowFullScreenContent unitId=%s", mUnitId);
                            if (getAdListener() != null) {
                                // A failure to show is reported to the listener as a dismissal,
                                // not as a separate error.
                                getAdListener().onInterstitialDismissed();
                            }
                            mInterstitial = null;
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            DGAdLog.d("GooglePlayServicesInterstitial onAdShowedFullScreenContent unitId=%s", mUnitId);
                            sShown = true;
                            if (getAdListener() != null) {
                                getAdListener().onInterstitialShown();
                            }
                        }

                        @Override
                        public void onAdImpression() {
                            // Only logged; onInterstitialShown is reported from
                            // onAdShowedFullScreenContent.
                            DGAdLog.d("GooglePlayServicesInterstitial onAdImpression unitId=%s", mUnitId);
                        }

                        @Override
                        public void onAdClicked() {
                            DGAdLog.d("GooglePlayServicesInterstitial onAdClicked unitId=%s", mUnitId);
                            if (getAdListener() != null) {
                                getAdListener().onInterstitialClicked();
                            }
                        }
                    });
            mInterstitial.show((Activity) mContext);
        } else
        {
            // Showing without a loaded ad is also reported as a dismissal.
            DGAdLog.e("GooglePlayServicesInterstitial is not Ready!");
            if (getAdListener() != null) {
                getAdListener().onInterstitialDismissed();
            }
        }
    }

    /**
     * Returns the response id of the loaded ad, or null if none is loaded.
     */
    @Override
    public String getCreativeId() {
        String creativeId = null;
        if (mInterstitial != null){
            // Non-null only while an ad is held, so after dismissal or onInvalidate this returns
            // null.
            creativeId = mInterstitial.getResponseInfo().getResponseId();
        }
        return creativeId;
    }

    @Override
    public void onInvalidate() {
        setAdListener(null);
        if (mInterstitial != null) {
            // The full-screen callback is detached, so a showing in progress no longer reports to
            // this instance.
            mInterstitial.setFullScreenContentCallback(null);
            mInterstitial = null;
        }
    }

}
