/*
 * Static helpers that set up several ad SDKs (AppLovin MAX, Google Mobile Ads, Amazon, PubMatic
 * OpenWrap, InMobi) and translate MAX ad objects into the mediation layer's ad type, platform and
 * price grade. init starts the InMobi advertising-id upload, sets up Amazon when a key is given,
 * and sets up AdMob and PubMatic with one consent flag derived from DGAdUtils.fallUnderGDPR.
 * initMAX runs separately and reports the SDK's country code through the static listener
 * registered with setListener. The advertising id is cached in shared preferences and read back by
 * getAdvertisingId.
 */
package com.ixnotia.admediation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdNetwork;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.amazon.device.ads.MRAIDPolicy;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkSettings;
import com.ixnotia.admediation.common.DGAdAssert;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.type.DGAdCacheGroupGrade;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.inmobi.sdk.InMobiSdk;
import com.inmobi.unifiedId.InMobiUnifiedIdService;
import com.inmobi.unifiedId.InMobiUserDataModel;
import com.pubmatic.sdk.common.OpenWrapSDK;
import com.pubmatic.sdk.common.models.POBApplicationInfo;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class Supports {

    /**
     * Preference key written by inmobiDataUpload and read by getAdvertisingId.
     */
    private static final String kPlayAdId = "gps_adid";

    /**
     * Banner and leader formats both map to Banner; MREC, rewarded interstitial, app open and any
     * other format give Unknown.
     */
    public static DGAdType getAdType(MaxAd ad) {
        if (ad.getFormat() == MaxAdFormat.BANNER || ad.getFormat() == MaxAdFormat.LEADER) {
            return DGAdType.Banner;
        } else if (ad.getFormat() == MaxAdFormat.INTERSTITIAL) {
            return  DGAdType.Interstitial;
        } else if (ad.getFormat() == MaxAdFormat.REWARDED) {
            return  DGAdType.RewardedVideo;
        } else if (ad.getFormat() == MaxAdFormat.NATIVE) {
            return  DGAdType.Native;
        }

        return DGAdType.Unknown;
    }

    /**
     * An unrecognised network name is recorded as an exception and attributed to AppLovin, so this
     * method never returns Unknown.
     */
    public static DGAdPlatform getAdPlatform(MaxAd ad) {
        DGAdPlatform platform = DGAdConfig.stringToPlatform(ad.getNetworkName());
        if (DGAdPlatform.Unknown != platform) {
            return platform;
        }

        DGAdSetting.recordException(String.format("unknown network:%s", ad.getNetworkName()));
        return DGAdPlatform.AppLovin;
    }

    /**
     * A null ad goes to DGAdAssert.checkState(false) and, if that returns, yields Low.
     */
    public static DGAdCacheGroupGrade getGrade(MaxAd ad) {
        if (ad != null) {
            DGAdType adType = getAdType(ad);
            // Revenue is scaled by 1000 before it is compared with the floors: revenue 0.004 gives
            // 4.0, which is High if the High floor is at most 4.0, otherwise Middle if the Middle
            // floor is at most 4.0, and otherwise Low.
            double value = ad.getRevenue() * 1000;
            if (value >= DGAdConfig.getInstance()
                    .getFloorPrice(adType, DGAdCacheGroupGrade.High)) {
                return DGAdCacheGroupGrade.High;

            } else if (value >= DGAdConfig.getInstance()
                    .getFloorPrice(adType, DGAdCacheGroupGrade.Middle)) {
                return DGAdCacheGroupGrade.Middle;
            }
        } else {
            DGAdAssert.checkState(false);
        }

        return DGAdCacheGroupGrade.Low;
    }

    public static void init(Context context, String amazonAppKey) {

        inmobiDataUpload(context);

        if (!TextUtils.isEmpty(amazonAppKey)) {
            initAmazon(context, amazonAppKey);
        }

        // Consent counts as given exactly when the user does not fall under GDPR, and the same
        // flag drives both AdMob and PubMatic setup.
        boolean gdprConsent = !DGAdUtils.fallUnderGDPR();
        initAdmob(context, gdprConsent);
        initPubMatic(context, gdprConsent);
    }

    public static void inmobiDataUpload(Context context) {
        // getAdvertisingIdInfo blocks and cannot run on the main thread, so each call runs it on a
        // new single-thread executor.
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String adId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                    if (TextUtils.isEmpty(adId)) {
                        return;
                    }

                    SharedPreferences prefs = DGAdUtils.getSharedPreferences();
                    String oldId = prefs.getString(kPlayAdId, null);
                    // The id is written only when it differs from the stored one, which avoids
                    // redundant preference writes.
                    if (!adId.equals(oldId)) {
                        prefs.edit().putString(kPlayAdId, adId).apply();
                    }

                    // The push is posted to the UI thread after a delay of 3000; if InMobi is
                    // still not initialized then, dataUpload returns and nothing retries the push.
                    DGAdUtils.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            dataUpload(context, adId);
                        }
                    }, 3000);
                } catch (Exception e) {
                    // Any failure is printed and swallowed, which leaves the cached id unchanged
                    // and skips the upload.
                    e.printStackTrace();
                }
            }
        });
    }

    public static void dataUpload(Context context, String adId) {

        if (!InMobiSdk.isSDKInitialized()) {
            return;
        }

        Map<String, String> extraParams = new HashMap<>();
        extraParams.put("appSpecificUniqueId", adId);

        // Sends the advertising id to InMobi's unified id service as the appSpecificUniqueId
        // extra.
        InMobiUnifiedIdService.push(new InMobiUserDataModel.Builder().extras(extraParams).build());
    }

    public static void initMAX(Context context, boolean disableAutoRetryAdFormats) {

        final AppLovinSdkSettings settings = AppLovinSdk.getInstance(context).getSettings();
        if (DGAdSetting.isDebug()) {
            settings.setVerboseLogging(true);
        }

        AppLovinPrivacySettings.setIsAgeRestrictedUser(false, context);

        AppLovinSdk.getInstance(context).setMediationProvider("max");

        // When requested, the labels of every listed MAX format are joined with commas, such as
        // "label1,label2,...", into a single extra parameter that disables automatic retries for
        // those formats.
        if (disableAutoRetryAdFormats) {
            String formats = TextUtils.join(
                    ",",
                    new String[] {
                            MaxAdFormat.BANNER.getLabel(),
                            MaxAdFormat.MREC.getLabel(),
                            MaxAdFormat.LEADER.getLabel(),
                            MaxAdFormat.INTERSTITIAL.getLabel(),
                            MaxAdFormat.REWARDED.getLabel(),
                            MaxAdFormat.REWARDED_INTERSTITIAL.getLabel(),
                            MaxAdFormat.NATIVE.getLabel(),
                            MaxAdFormat.APP_OPEN.getLabel(),
                    }
            );
            settings.setExtraParameter("disable_auto_retry_ad_formats", formats);
        }

        // In test ad mode a fixed device advertising id is registered as the test device.
        if (DGAdSetting.isTestAdModel()) {
            settings.setTestDeviceAdvertisingIds(new ArrayList<>(Arrays.asList(
                    "90b3def2-db0b-44d5-875c-d38a37c99b53"
            )));
        }

        // Initialize the SDK with a configuration.
        AppLovinSdk.initializeSdk(context, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration sdkConfiguration) {
                // Privacy settings are applied only after initialization completes; with consent,
                // do-not-sell is false, and without it, do-not-sell is true.
                boolean gdprConsent = !DGAdUtils.fallUnderGDPR();
                AppLovinPrivacySettings.setHasUserConsent(gdprConsent, context);

                if (gdprConsent) {
                    AppLovinPrivacySettings.setDoNotSell(false, context);
                } else {
                    AppLovinPrivacySettings.setDoNotSell(true, context);
                }
                if (DGAdSetting.isDebug() ) {
                    AppLovinSdk.getInstance(context)
                               .showMediationDebugger();
                }

                // The listener is a static field, so it must be set before initialization
                // completes or the country code is dropped.
                if (listener != null) {
                    listener.onMaxInitialized(sdkConfiguration.getCountryCode());
                }
            }
        });
    }

    public static void initPubMatic(Context context, boolean gdprConsent) {
        POBApplicationInfo appInfo = new POBApplicationInfo();
        try {
            // The store URL is built from the package name; if building it throws, the exception
            // is ignored and the app info is set without a URL.
            appInfo.setStoreURL(new URL("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
        } catch (Exception e) {
        }
        OpenWrapSDK.setApplicationInfo(appInfo);
        // SSL is only ever switched off here, never on, so the SDK default applies when the
        // setting is enabled.
        if (!DGAdSetting.getSSLEnabled()) {
            OpenWrapSDK.setSSLEnabled(false);
        }
        OpenWrapSDK.setUseInternalBrowser(true);

        if (DGAdSetting.isDebug()) {
            OpenWrapSDK.setLogLevel(OpenWrapSDK.LogLevel.All);
        }

        // The COPPA flag is the inverse of consent, so users who fall under GDPR are flagged.
        OpenWrapSDK.setCoppa(!gdprConsent);
    }

    public static void initAmazon(Context context, String amazonAppKey) {
        // The returned instance is discarded; the call is made for its effect of registering the
        // app key.
        AdRegistration.getInstance(amazonAppKey, context);
        AdRegistration.setAdNetworkInfo(new DTBAdNetworkInfo(DTBAdNetwork.MAX));
        AdRegistration.setMRAIDSupportedVersions(new String[] {"1.0", "2.0", "3.0"});
        AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM);
        AdRegistration.enableTesting(DGAdSetting.isTestAdModel());
        AdRegistration.enableLogging(DGAdSetting.isDebug());
    }

    public static void initAdmob(Context context, boolean gdprConsent) {

        // The ad SDKs read the privacy string from the app's default preferences.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        // One of two fixed privacy strings is chosen by consent, and commit writes synchronously
        // so the value is stored before MobileAds.initialize runs.
        if (gdprConsent) {
            editor.putString("IABUSPrivacy_String", "1YNN");
        } else {
            editor.putString("IABUSPrivacy_String", "1YYN");
        }
        editor.commit();

        // A failure to initialize is only logged, and the test-device setup below still runs.
        try {
            MobileAds.initialize(context,  new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(@NonNull InitializationStatus initializationStatus) {
                    DGAdLog.d("MobileAds onInitializationComplete");
                }
            });
        } catch (Exception e) {
            DGAdLog.d("MobileAds initialize fail");
        }

        if (DGAdSetting.isTestAdModel()) {
            // In test mode the device's ANDROID_ID is hashed with DGAdUtils.md5, uppercased and
            // registered as the only test device; this is skipped when the hash is empty.
            final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            final String md5Id = DGAdUtils.md5(androidId);
            if (!TextUtils.isEmpty(md5Id)) {

                List<String> testDeviceIds = Arrays.asList( md5Id.toUpperCase() );
                RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
                MobileAds.setRequestConfiguration(configuration);
            }
        }
    }

    /**
     * Returns the id cached by inmobiDataUpload, which is null until a background fetch first
     * succeeds.
     */
    public static String getAdvertisingId() {
        return DGAdUtils.getSharedPreferences().getString(kPlayAdId, null);
    }

    /**
     * Returns true only when services are available and false for every other result or an
     * IllegalStateException. When an update is required, it also shows a non-cancelable dialog
     * whose OK button starts the resolution intent with request code 1000, unless the activity is
     * finishing.
     */
    public static boolean checkGooglePlayServices(Activity activity) {
        // Check Google Play services
        GoogleApiAvailabilityLight googleAPI = GoogleApiAvailabilityLight.getInstance();

        if (googleAPI != null) {
            int result = 0;
            try {
                result = googleAPI.isGooglePlayServicesAvailable(activity);
                if (result == ConnectionResult.SUCCESS) {
                    return true;
                } else if (ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED != result)  {
                    return false;
                }
            } catch ( IllegalStateException e) {
                return false;
            }

            // When GooglePlay service update is required
            final Intent intent = googleAPI.getErrorResolutionIntent(activity, result, "");
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(googleAPI.getErrorString(result));
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (intent != null) {
                        activity.startActivityForResult(intent, 1000);
                    }
                }
            });
            builder.setCancelable(false);
            if (!activity.isFinishing()) {
                builder.show();
            }
        }

        return false;
    }

    /**
     * Callback for the end of MAX initialization, which receives the country code from the SDK
     * configuration.
     */
    public interface Listener {
        void onMaxInitialized(String countryCode);
    }

    /**
     * Holds a single static slot, so each call replaces the previous listener and passing null
     * turns off the notification.
     */
    private static Listener listener;
    public static void setListener(Listener listener) {
        Supports.listener = listener;
    }
}
