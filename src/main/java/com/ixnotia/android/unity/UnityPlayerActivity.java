/*
 * Sets up the game's Unity activity and connects the ad mediation, purchase, statistics, remote
 * config, analytics and crash-reporting parts to each other and to UnityMessenger. onCreate sets
 * the shared contexts first, then the purchase object, then Firebase and the exception handlers.
 * It then adds two full-screen layers (house ads below, mediation ads above), configures the
 * mediation manager before its onCreate, and starts the statistics and config parts only when the
 * game-show part is initialised. The lifecycle callbacks then forward each activity event to the
 * mediation manager.
 */
package com.ixnotia.android.unity;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dralerix.melteno.template.NativeHelper;
import com.dralerix.melteno.template.NativeHelperListener;
import com.dralerix.melteno.template.UnityFirebase;
import com.dralerix.melteno.template.UnityShare;
import com.dralerix.melteno.template.Utils;
import com.fenrezo.UnityMessenger;
import com.lanvavo.diguogameshow.AppConfig;
import com.lanvavo.diguogameshow.FGNativeAd;
import com.lanvavo.diguogameshow.FGNativeHelper;
import com.lanvavo.diguogameshow.MeltenoGameShow;
import com.lanvavo.diguogameshow.MeltenoSta;
import com.lanvavo.diguogameshow.MeltenoStaListener;
import com.lanvavo.diguogameshow.RemoteConfig;
import com.lanvavo.diguogameshow.exception.FGException;
import com.lanvavo.diguogameshow.exception.FGExceptionHandler;
import com.ixnotia.admediation.DGAdCMP;
import com.ixnotia.admediation.DGAdMediationManager;
import com.ixnotia.admediation.DGAdNativeHelper;
import com.ixnotia.admediation.DGAdSetting;
import com.ixnotia.admediation.DGSpreadPrivacyPolicy;
import com.ixnotia.admediation.common.DGAdConsentDialog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.android.ToolKitHelper;
import com.melteno.analytics.thinkingdata.TALabel;
import com.melteno.analytics.thinkingdata.ThinkingData;
import com.melteno.analytics.thinkingdata.ThinkingDataConfig;
import com.melteno.analytics.thinkingdata.ThinkingDataListener;
import com.melteno.common.AppContext;
import com.melteno.common.util.Util;
import com.melteno.iap.googleplay.UnityIapImpl;
import com.melteno.unity.iap.IUnityIap;
import com.tinypiece.android.common.support.ADSupport;
import com.zenbevio.melteno.Permissions;
import com.zenbevio.melteno.UnitySta;

import org.json.JSONObject;

import java.util.Locale;

/**
 * The game's launcher activity: sets up what the parts need and joins them to each other.
 */
public class UnityPlayerActivity extends com.unity3d.player.UnityPlayerActivity {
    /**
     * Sends network info to Unity; the IP, country and VPN callback does nothing.
     */
    private static final MeltenoStaListener sStaListener = new MeltenoStaListener() {
        @Override
        public void onNetworkInfo(String info) {
            UnityMessenger.onNetworkInfo(info);
        }

        @Override
        public void onIP(String ip, String country, boolean vpn) {
        }
    };
    /**
     * Sends exception messages and custom keys from the game-show part to Firebase crash
     * reporting.
     */
    private static final FGExceptionHandler sExceptionHandler = new FGExceptionHandler() {
        @Override
        public void onException(String message) {
            UnityFirebase.recordException(message);
        }

        @Override
        public void setExceptionCustomKey(String key, String value) {
            UnityFirebase.setCrashlyticsCustomKey(key, value);
        }
    };
    /**
     * Sends the ad mediation's exceptions and custom keys to the same Firebase crash reporting.
     */
    private static final DGAdSetting.ExceptionHandler sAdExceptionHandler = new DGAdSetting.ExceptionHandler() {
        @Override
        public void recordException(Throwable e) {
            UnityFirebase.recordException(e);
        }

        @Override
        public void setCustomKey(String key, String value) {
            UnityFirebase.setCrashlyticsCustomKey(key, value);
        }
    };
    private static final DGAdCMP.CMPListener sCMPListener = new DGAdCMP.CMPListener() {
        @Override
        public void onCMPShow(boolean isFirstShow) {
            UnityMessenger.onShowCMP(isFirstShow);
        }

        @Override
        public void onCMPDismiss(boolean isAgree) {
            // Unity receives the CMP result as 1 for agree and 0 otherwise.
            UnityMessenger.onCMPLoadResult(isAgree ? 1 : 0);
        }
    };
    private static final DGAdConsentDialog.Listener sConsentListener = new DGAdConsentDialog.Listener() {
        @Override
        public void onClickUrl(DGAdConsentDialog.UrlType url) {
        }

        @Override
        public void onDismissWithConsent(boolean consent) {
            UnityMessenger.onConsentDismissWithResult(consent);
        }
    };

    /** The native ads' results: a closed X ad, and the exit dialog's "yes" (quit). */
    private static final NativeHelperListener sNativeListener = new NativeHelperListener() {
        @Override
        public void onCloseNative(DGAdNativeHelper.NativeAd nativeAd) {
            UnityMessenger.onNativeXDismissed(nativeAd.getPlacement());
        }

        @Override
        public void onCloseNative(FGNativeAd ad) {
        }

        @Override
        public void onCloseExit(boolean ok) {
            // onAppQuit is sent only when ok is false; a true result sends nothing.
            if (!ok) {
                UnityMessenger.onAppQuit();
            }
        }
    };

    /**
     * Static, so it outlives a recreated activity. It is created once, but setup runs again on
     * every onCreate with a new callback.
     */
    private static UnityIapImpl sIap;

    /** The purchase side, as the game reaches it. */
    public static IUnityIap getIap() {
        // Null until the first onCreate has run.
        return sIap;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The contexts are set before the rest of onCreate, so the setup below finds them.
        AppContext.getInstance().onCreate(this);
        DGAdUtils.setContext(this);
        if (sIap == null) {
            sIap = new UnityIapImpl();
        }
        sIap.setup(this, new IapCallback());
        // The purchase setup runs before the Unity player's own onCreate.
        super.onCreate(savedInstanceState);
        Utils.setContext(getApplicationContext());
        Utils.setActivity(this);
        UnitySta.onAppOpen();
        UnityFirebase.getInstance().initFirebase(this);
        FGException.registerHandler(sExceptionHandler);
        DGAdSetting.setExceptionHandler(sAdExceptionHandler);

        UnityShare.sUnityShareCallback = UnityMessenger::onUnityShareResult;
        MeltenoSta.addListener(sStaListener);
        RemoteConfig.setListener(UnityMessenger::onRemoteConfigSuccess);
        // Added before the mediation layer. Content views added later are drawn on top, so house
        // ads sit below mediation ads.
        RelativeLayout houseAdLayout = new RelativeLayout(this);
        addContentView(houseAdLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FGNativeHelper.setAdParentLayout(houseAdLayout);
        RelativeLayout adLayout = new RelativeLayout(this);
        addContentView(adLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The listeners and the content view are all given to the mediation manager before its
        // onCreate runs.
        DGAdMediationManager.getInstance().addListener(ADSupport.getInstance());
        DGAdMediationManager.getInstance().setCMPListener(sCMPListener);
        DGAdMediationManager.getInstance().setCMPConsentDialogListener(sConsentListener);
        DGAdMediationManager.getInstance().setContentView(adLayout);
        DGAdMediationManager.getInstance().onCreate(this, getPackageName());
        NativeHelper.getInstance().setListener(sNativeListener);

        MeltenoGameShow.init(this);
        // The statistics, app config and remote config start only when the game-show init
        // succeeded.
        if (MeltenoGameShow.isInited()) {
            MeltenoSta.start(Utils.getPlatformString());
            AppConfig.cacheAppConfig();
            RemoteConfig.start();
        }
        // Runs after the game-show init, so the country code is available when that init
        // succeeded.
        initThinkingData(getApplicationContext());
        // ToolKit statistics events and GlobalTrack's Taichi revenue events; the country comes in the token
        // slot that ToolKit reads as the country.
        ToolKitHelper.init(getApplication(), MeltenoGameShow.isInited() ? MeltenoSta.getCountryCode().toUpperCase(Locale.US) : "", true, true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // For start, restart and resume, the manager is told after the superclass call; for pause,
        // stop and destroy, it is told before.
        DGAdMediationManager.getInstance().onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        DGAdMediationManager.getInstance().onRestart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DGAdMediationManager.getInstance().onResume(this);
        Utils.setAppPaused(false);
        // Statistics resume only when the game-show part is initialised, matching the check in
        // onPause.
        if (MeltenoGameShow.isInited()) {
            MeltenoSta.resume();
        }
    }

    @Override
    protected void onPause() {
        Utils.setAppPaused(true);
        if (MeltenoGameShow.isInited()) {
            MeltenoSta.pause();
        }
        DGAdMediationManager.getInstance().onPause(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        DGAdMediationManager.getInstance().onStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        DGAdMediationManager.getInstance().onDestroy(this);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Tells the privacy-policy view about the configuration change (for example a rotation).
        DGSpreadPrivacyPolicy.setOnConfigChange();
    }

    @Override
    public void onBackPressed() {
        // The default back action runs only when the mediation manager did not consume the press.
        if (!DGAdMediationManager.getInstance().onBackPressed(this)) {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are forwarded after the superclass has handled them.
        Permissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /** ThinkingData: app id and receiver URL from the manifest; the app config switches it and gives its rate. */
    private static void initThinkingData(final Context context) {
        // The country is empty when the game-show part did not initialise, and that value is fixed
        // for the listener's later isOn checks.
        final String countryCode = MeltenoGameShow.isInited() ? MeltenoSta.getCountryCode() : "";
        // The config is built from the manifest's app id and server URL, the daily app-open count,
        // the country, the package name and the app config's rate.
        ThinkingData.sharedInstance(TALabel.DEFAULT).init(new ThinkingDataConfig(
                Util.getMetaData("com.melteno.ta.app_id"), Util.getMetaData("com.melteno.ta.server_url"),
                UnitySta.getAppOpenTimesDaily(), countryCode, context.getPackageName(), AppConfig.getTARate(context)), new ThinkingDataListener() {
            @Override
            public JSONObject onWillTrackEvent(String eventName, JSONObject properties) {
                // Events are tracked with their properties unchanged.
                return properties;
            }

            @Override
            public void onLoggedIn(String accountId) {
            }

            @Override
            public void onLoggedOut() {
            }

            @Override
            public boolean isOn() {
                // Whether tracking is on is decided by the app config for this context and the
                // country captured above.
                return AppConfig.isTAOn(context, countryCode);
            }
        });
    }
}
