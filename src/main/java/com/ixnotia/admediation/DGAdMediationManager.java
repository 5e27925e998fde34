/*
 * Coordinates ad mediation for one app as a lazily created singleton. onCreate saves the activity
 * and registers for device-list and config callbacks, then defers updateConfigs. Once the ecpm
 * config, the MAX config and the device list have all loaded, and auto launch is on, launchEcpm
 * starts MAX. When MAX reports initialization, initAd builds the placements from the per-country
 * MAX config and the ecpm placement list, then applies the tokens, enabled flags and banner
 * positions that were queued while no placements existed. After that, the manager forwards
 * placement, cache and event callbacks to registered listeners or to placements of the matching ad
 * type, and pauses or resumes placements as network state and background time change.
 */
package com.ixnotia.admediation;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixnotia.admediation.adapter.DGAdNativeAdapter;
import com.ixnotia.admediation.base.R;
import com.ixnotia.admediation.common.DGAdConsentDialog;
import com.ixnotia.admediation.common.DGAdLifecycleManager;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdNetwork;
import com.ixnotia.admediation.common.DGAdNetworkListener;
import com.ixnotia.admediation.common.DGAdTimer;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.extent.DGS3Devices;
import com.ixnotia.admediation.natives.DGAdNativeRendererRegistry;
import com.ixnotia.admediation.natives.DGAdStaticNativeAdRenderer;
import com.ixnotia.admediation.natives.DGAdViewBinder;
import com.ixnotia.admediation.placement.DGAdBannerPlacement;
import com.ixnotia.admediation.placement.DGAdInterstitialPlacement;
import com.ixnotia.admediation.placement.DGAdNativePlacement;
import com.ixnotia.admediation.placement.DGAdRewardedVideoPlacement;
import com.ixnotia.admediation.type.DGAdAnchor;
import com.ixnotia.admediation.type.DGAdBrowserAgent;
import com.ixnotia.admediation.type.DGAdCacheStrategy;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Implements the config, device-list, cache, placement, event, network and MAX-init listener
 * roles, so each of those sources reports back to this single instance.
 */
public class DGAdMediationManager implements DGAdConfig.Listener, DGS3Devices.DGS3DevicesListener,
        DGAdCacheDataBase.Listener, DGAdPlacement.DGAdPlacementListener, DGAdEventListener, DGAdNetworkListener,
        Supports.Listener {
    /**
     * Each callback is sent to every listener in mListeners, in the order the listeners were
     * added.
     */
    public interface DGAdMediationManagerListener {
        void onPlacementFilled(DGAdPlacement placement, DGAdInfo info);

        void onStartLoad(DGAdType type, String ad);

        void onPlacementClick(DGAdPlacement placement, DGAdInfo info, Object handle);

        void onPlacementImpression(DGAdPlacement placement, DGAdInfo info, Object handle);

        void onRevenuePaid(DGAdPlacement placement, DGAdInfo info);

        void onBannerDidRefresh(DGAdPlacement placement, String ad);

        void onBannerDidFailToRefresh(DGAdPlacement placement, String ad);

        void onPlacementDismissed(DGAdPlacement placement, DGAdInfo info);

        void onPlacementFailedToShow(DGAdPlacement placement, DGAdInfo info);

        void onRewardedVideoPlayCompleted(DGAdPlacement placement, DGAdInfo info);

        void onRewardedVideoDidFailToPlay(DGAdPlacement placement, DGAdInfo info);

        /**
         * The manager passes "Self+Max" here from onCreate, before any config has loaded.
         */
        void onSdkInitStart(String selfAndMax);

        /**
         * Receives "Max" when the country's MAX config sets disable_self_mediation, and "Self+Max"
         * otherwise.
         */
        void onSdkInitComplete(String selfAndMax);

        /**
         * Sent at the end of initAd, after the placements are built, queued settings are applied
         * and network monitoring has started.
         */
        void onAdMediationDidLaunch();
    }

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static DGAdMediationManager mInstance;
    public static final String VERSION_STRING = "1.0.0";
    /**
     * Delay in seconds before an interstitial's MAX ad is loaded in initAd when self mediation is
     * disabled; rewarded ads load with no delay.
     */
    public static final int INTERSTITIAL_DELAY = 10;
    /**
     * Delay handed to DGAdTimer in startEnterBackgroundTimer; when it expires, every placement is
     * paused.
     */
    public static final int EnterBackgroundDelay = 60000;
    /**
     * Weak, so the manager does not keep the activity alive; getActivity returns null before
     * onCreate or once the activity has been collected.
     */
    private WeakReference<Activity> mActivity = null;
    /**
     * Stays null until initAd runs, so every lookup through getPlacement fails, and setters queue
     * their values in the maps below.
     */
    private DGAdPlacement[] mPlacements = null;
    private final List<DGAdMediationManagerListener> mListeners = new ArrayList<>();
    /**
     * Remembered so that initAd can apply setNoAdDefault again to placements created after it was
     * called.
     */
    private boolean mNoAd = false;
    /**
     * Makes pause and resume act only on a real state change, so repeated calls do not pause or
     * resume placements twice.
     */
    private boolean mPaused = false;
    /**
     * Set once by launchEcpm; lifecycle callbacks touch placements and the background timer only
     * after it is set.
     */
    private boolean mLaunched = false;
    /**
     * With mMaxLoaded and mDevicesLoaded, one of the three readiness flags that must all be true
     * before launchEcpm runs.
     */
    private boolean mEcpmLoaded = false;
    private boolean mMaxLoaded = false;
    private boolean mDevicesLoaded = false;
    /**
     * Makes the body of initAd run only once, even if onMaxInitialized is reported again.
     */
    private boolean mInitAd = false;
    /**
     * True between onPause and onResume; while set, a network reconnect does not resume
     * placements.
     */
    private boolean mEnterbackground = false;
    private DGAdTimer mEnterbackgroundTimer = null;
    /**
     * When true, whichever of the three loaded callbacks arrives last launches mediation; when
     * false, the app must call launch().
     */
    private boolean mAutoLaunch = true;
    /**
     * Token, enabled flag and banner position per placement name, stored while that placement does
     * not exist yet and applied in initAd.
     */
    private final HashMap<String, String> mTokens = new HashMap<>();
    private final HashMap<String, Boolean> mEnableds = new HashMap<>();
    private final HashMap<String, BannerPos> mVisibles = new HashMap<>();
    private boolean mDebugToast = false;

    private DGAdCMP dgAdCMP;
    private DGAdCMP.CMPListener mCMPListener;
    private DGAdConsentDialog.Listener mCMPConsentDialogListener;

    /**
     * With the cmp_manual_control meta-data flag set, a missing CMP or a CMP with S3 open requires
     * consent only for country US with a GDPR consent value of -1; otherwise the answer comes from
     * DGAdUtils.needConsent. Without the flag, no CMP gives false, and a CMP with S3 open also
     * gives false. For example, a US user with manual control, no CMP yet and consent -1 gets
     * true.
     */
    public static boolean needConsent() {
        Context context = DGAdUtils.getContext();
        boolean result = false;
        if (DGAdUtils.getMetaDataBoolean(context, "cmp_manual_control", false)) {
            log("应用层需要控制隐私协议");
            if (getInstance().dgAdCMP != null) {
                log("S3回调成功, 当前国家: " + DGAdUtils.getCountryCode());
                if (!getInstance().dgAdCMP.isS3OpenCMP()) {
                    return DGAdUtils.needConsent();
                } else {
                    if (DGAdUtils.getCountryCode().equalsIgnoreCase("US") && DGAdUtils.getGDPRConsent() == -1) {
                        result = true;
                    }
                }
            } else {
                log("S3未回调成功, 当前国家: " + DGAdUtils.getCountryCode());
                if (DGAdUtils.getCountryCode().equalsIgnoreCase("US") && DGAdUtils.getGDPRConsent() == -1) {
                    result = true;
                }
            }
        } else {
            log("应用层不再控制隐私协议");
            if (getInstance().dgAdCMP == null) {
                return false;
            }
            if (!getInstance().dgAdCMP.isS3OpenCMP()) {
                if (DGAdUtils.needConsent()) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Logging is suppressed unless DGAdSetting reports debug mode.
     */
    private static void log(String message) {
        if (!DGAdSetting.isDebug()) return;
        Log.d("DGAd", message);
    }

    public static void grantConsent() {
        // Stores 1; needConsent's US checks look for -1, so after this call they no longer ask for
        // consent.
        DGAdUtils.setGDPRConsent(1);
    }

    public static void revokeConsent() {
        // Stores -1, the value needConsent's US checks treat as still needing consent.
        DGAdUtils.setGDPRConsent(-1);
    }

    /**
     * Wraps the caller's listener so that the consent choice is saved through grantConsent or
     * revokeConsent before it is forwarded. If showing the dialog throws, the exception is
     * recorded outside debug mode and the caller is told consent was given, so the caller's flow
     * still continues.
     */
    public static void showConsent(Context context, DGAdConsentDialog.Listener listener) {
        try {
            boolean isManualControl = DGAdUtils.getMetaDataBoolean(DGAdUtils.getContext(), "cmp_manual_control", false);

            DGAdConsentDialog.showConsent(context, new DGAdConsentDialog.Listener() {
                @Override
                public void onClickUrl(DGAdConsentDialog.UrlType url) {
                    // The privacy link opens the privacy policy, and any other URL type opens the
                    // terms of service, both on DGAdUtils' current activity.
                    if (url.equals(DGAdConsentDialog.UrlType.Privacy)) {
                        DGSpreadPrivacyPolicy.showPrivacyPolicy(DGAdUtils.getActivity());
                    } else {
                        DGSpreadPrivacyPolicy.showTermsOfService(DGAdUtils.getActivity());
                    }
                }

                @Override
                public void onDismissWithConsent(boolean consent) {
                    if (consent) {
                        DGAdMediationManager.grantConsent();
                    } else {
                        DGAdMediationManager.revokeConsent();
                    }
                    if (listener != null) {
                        listener.onDismissWithConsent(consent);
                    }
                }
            });
            // Without manual control, consent is granted as soon as the dialog is shown; the
            // user's answer on dismissal then overwrites it.
            if (!isManualControl) {
                grantConsent();
            }
        } catch (Exception ex) {
            if (!DGAdSetting.isDebug()) {
                DGAdSetting.recordException(ex);
            }
            if (listener != null) {
                listener.onDismissWithConsent(true);
            }
        }
    }

    public Activity getActivity() {
        if (mActivity != null) return mActivity.get();
        return null;
    }

    /**
     * Linear search by placement name; returns null before initAd has built the placements or when
     * no placement has that name.
     */
    public DGAdPlacement getPlacement(String placement) {
        if (mPlacements != null) {
            for (DGAdPlacement pl : mPlacements) {
                if (pl.getPlacement().equals(placement)) return pl;
            }
        }
        return null;
    }

    /**
     * Runs only once; later calls return early. It applies the listeners saved earlier by the two
     * setters, so those setters may be called before or after this method.
     */
    public void initCMP(Activity activity, boolean openCMP, int cmpShowTimes) {
        if (dgAdCMP != null) {
            return;
        }
        dgAdCMP = new DGAdCMP();
        dgAdCMP.setCMPListener(mCMPListener);
        dgAdCMP.setDGAdConsentDialogListener(mCMPConsentDialogListener);
        dgAdCMP.initCMP(activity, openCMP, cmpShowTimes);
    }

    /**
     * Synchronized so that two threads calling it first cannot create two managers.
     */
    public static synchronized DGAdMediationManager getInstance() {
        if (mInstance == null) mInstance = new DGAdMediationManager();
        return mInstance;
    }

    @Deprecated
    public void setListener(DGAdMediationManagerListener listener) {
        addListener(listener);
    }

    public void addListener(DGAdMediationManagerListener listener) {
        // Null listeners and duplicates are ignored, so a listener receives each callback only
        // once.
        if (listener != null && !mListeners.contains(listener)) mListeners.add(listener);
    }

    public void removeListener(DGAdMediationManagerListener listener) {
        if (listener != null) {
            if (mListeners.contains(listener)) mListeners.remove(listener);
        }
    }

    public void setContentView(View view) {
        DGAdUtils.setContentView(view);
    }

    public void showPlacement(String placement) {
        showPlacement(placement, false);
    }

    /**
     * The listener is kept so that a later initCMP can hand it to the new CMP; if a CMP already
     * exists, it is updated now.
     */
    public void setCMPConsentDialogListener(DGAdConsentDialog.Listener listener) {
        this.mCMPConsentDialogListener = listener;
        if (dgAdCMP == null) {
            return;
        }
        dgAdCMP.setDGAdConsentDialogListener(listener);
    }

    /**
     * Stored for a later initCMP, as with the consent dialog listener.
     */
    public void setCMPListener(DGAdCMP.CMPListener listener) {
        this.mCMPListener = listener;
        if (dgAdCMP == null) {
            return;
        }
        dgAdCMP.setCMPListener(listener);
    }

    /**
     * An unknown name does nothing, and any exception from the placement is swallowed, so a failed
     * show is not reported to the caller.
     */
    public void showPlacement(String placement, boolean ignoreNetwork) {
        try {
            DGAdPlacement pl = getPlacement(placement);
            if (pl != null) pl.showAD(ignoreNetwork);
        } catch (Exception ignored) {
        }
    }

    public void showPlacementByPlatforms(String placement, long platforms) {
        try {
            DGAdPlacement pl = getPlacement(placement);
            if (pl != null) {
                // An Admob bit in the mask also adds the GoogleAdManager bit; a mask holding only
                // the Admob bit is widened to Admob | GoogleAdManager before the placement filters
                // by it.
                if ((DGAdPlatform.Admob.getValue() & platforms) > 0) {
                    pl.showADByPlatforms(DGAdPlatform.GoogleAdManager.getValue() | platforms);
                } else {
                    pl.showADByPlatforms(platforms);
                }
            }
        } catch (Exception ignored) {
        }
    }

    public void hidePlacement(String placement) {
        DGAdPlacement pl = getPlacement(placement);
        if (pl != null) {
            pl.hideAD();
        } else {
            // With no placement yet, this drops a queued banner position, so initAd will not show
            // that banner.
            mVisibles.remove(placement);
        }
    }

    public void pauseRefreshTimer(String placement) {
        DGAdPlacement pl = getPlacement(placement);
        if (pl != null) {
            pl.pauseRefreshTimer();
        }
    }

    public void resumeRefreshTimer(String placement) {
        DGAdPlacement pl = getPlacement(placement);
        if (pl != null) {
            pl.resumeRefreshTimer();
        }
    }

    /**
     * Returns false while placements do not exist or the name is unknown.
     */
    public boolean hasCached(String placement) {
        DGAdPlacement pl = getPlacement(placement);
        if (pl != null) return pl.hasCached();
        return false;
    }

    public boolean hasCached(String placement, long platforms) {
        DGAdPlacement pl = getPlacement(placement);
        if (pl != null) return pl.hasCached(platforms);
        return false;
    }

    public boolean hasCacheByPlatforms(String placement, long platforms) {
        DGAdPlacement pl = getPlacement(placement);
        if (pl != null) {
            // Widens an Admob mask with GoogleAdManager, as in showPlacementByPlatforms.
            if ((DGAdPlatform.Admob.getValue() & platforms) > 0) {
                return pl.hasCacheByPlatforms(DGAdPlatform.GoogleAdManager.getValue() | platforms);
            } else {
                return pl.hasCacheByPlatforms(platforms);
            }
        }
        return false;
    }

    public int cacheCount(DGAdType adtype) {
        // Counts the shared cache directly, so it works even before placements exist.
        return DGAdCacheDataBase.getInstance().count(adtype);
    }

    public int cacheCount(DGAdType adtype, long platforms) {
        return DGAdCacheDataBase.getInstance().count(adtype, platforms);
    }

    public double getPrice(DGAdType adtype) {
        // Price of the cache's top adapter for that type, or 0 when nothing of that type is
        // cached.
        DGAdAdapter adapter = DGAdCacheDataBase.getInstance().top(adtype);
        if (adapter != null) return adapter.getPrice();
        return 0;
    }

    public boolean shouldPresentSubs(String placement) {
        DGAdPlacement pl = getPlacement(placement);
        if (pl != null) {
            return pl.shouldPresentSubs();
        }
        return false;
    }

    /**
     * Returns the top of the placement's token stack, or the queued token when the placement does
     * not exist yet.
     */
    public String getToken(String placement) {
        DGAdPlacement pl = getPlacement(placement);
        if (pl != null) {
            return pl.getTokens().top();
        }
        return mTokens.get(placement);
    }

    public void setToken(String placement, String token) {
        // The token is also recorded as an exception custom key under the placement name, so crash
        // reports show it.
        DGAdSetting.setExceptionCustomKey(placement, token);
        DGAdPlacement pl = getPlacement(placement);
        if (pl != null) {
            pl.getTokens().set(token);
        } else {
            // A null token removes the queued entry, so initAd will pass null for this name.
            if (token != null) {
                mTokens.put(placement, token);
            } else {
                mTokens.remove(placement);
            }
        }
    }

    /**
     * Before the placement exists, only the last value passed for a name is kept and applied in
     * initAd.
     */
    public void enablePlacement(String placement, boolean enabled) {
        DGAdPlacement pl = getPlacement(placement);
        if (pl != null) {
            pl.enableCache(enabled);
        } else {
            mEnableds.put(placement, enabled);
        }
    }

    public void setNoAdDefault() {
        // Before placements exist, this only sets the flag; initAd calls this method again once it
        // has built them.
        mNoAd = true;
        if (mPlacements != null) {
            for (DGAdPlacement pl : mPlacements) {
                if (pl.getAdtype().disabledByNoAd()) {
                    enablePlacement(pl.getPlacement(), false);
                }
            }
        }
    }

    public void enableToastDebug(boolean enabled) {
        mDebugToast = enabled;
    }

    /**
     * The log line is formatted with Locale.US, while DGAdUtils.toast receives the raw format and
     * arguments.
     */
    public void debugToast(String format, Object... args) {
        if (mDebugToast) {
            Log.d("debugToast", String.format(Locale.US, format, args));
            DGAdUtils.toast(format, args);
        }
    }

    /**
     * Returns null unless the name belongs to a native placement.
     */
    public DGAdNativeAdapter getNativeAd(String placement) {
        DGAdPlacement pl = getPlacement(placement);
        if (pl != null && (pl instanceof DGAdNativePlacement)) {
            return ((DGAdNativePlacement) pl).getNativeAd();
        }
        return null;
    }

    public void setNativeLayoutParams(String placement, RelativeLayout.LayoutParams params) {
        DGAdPlacement pl = getPlacement(placement);
        if (pl != null && (pl instanceof DGAdNativePlacement)) {
            ((DGAdNativePlacement) pl).setLayoutParams(params);
        }
    }

    public void showBanner(String placement, boolean top, boolean fill) {
        // Anchors to the right by default.
        showBanner(placement, top, fill, DGAdAnchor.Right);
    }

    /**
     * If the placement is missing or is not a banner placement, the position is queued in
     * mVisibles; initAd shows it later with fill set to false, and only for banner types.
     * Exceptions are swallowed.
     */
    public void showBanner(String placement, boolean top, boolean fill, DGAdAnchor anchor) {
        try {
            DGAdPlacement pl = getPlacement(placement);
            if (pl != null && (pl instanceof DGAdBannerPlacement)) {
                DGAdBannerPlacement bn = (DGAdBannerPlacement) pl;
                bn.setPosition(top, anchor);
                bn.showAD(fill);
            } else {
                // placement not created yet, remember the position and show it once created
                mVisibles.put(placement, new BannerPos(top, anchor));
            }
        } catch (Exception ignored) {
        }
    }

    public void showBbanner(String placement, Rect frame, boolean enableMarket) {
        DGAdPlacement pl = getPlacement(placement);
        // Acts only on placements of type Bbanner; frame must be non-null because its fields are
        // read directly.
        if (pl != null && pl.getAdtype() == DGAdType.Bbanner) {
            DGAdBannerPlacement bn = (DGAdBannerPlacement) pl;
            bn.setFrame(frame.left, frame.top, frame.width(), frame.height(), enableMarket);
            bn.showAD(false);
        }
    }

    public void hideBbanner(String placement, boolean free) {
        DGAdPlacement pl = getPlacement(placement);
        if (pl != null && pl.getAdtype() == DGAdType.Bbanner) {
            DGAdBannerPlacement bn = (DGAdBannerPlacement) pl;
            // free=true releases the loaded ad through cleanAd, while false only hides it.
            if (free) {
                bn.cleanAd();
            } else {
                bn.hideAD();
            }
        }
    }

    public void resumeBbanner(String placement) {
        resumeBbanner(placement, null);
    }

    /**
     * A non-empty name that differs from the top of the token stack is pushed onto it, so resuming
     * twice with the same name pushes it once. The banner is then shown with showAD(true).
     */
    public void resumeBbanner(String placement, String rootViewControllerName) {
        DGAdPlacement pl = getPlacement(placement);
        if (pl != null && pl.getAdtype() == DGAdType.Bbanner) {
            DGAdBannerPlacement bn = (DGAdBannerPlacement) pl;
            if (rootViewControllerName != null && !rootViewControllerName.isEmpty()) {
                if (!rootViewControllerName.equals(bn.getTokens().top())) {
                    bn.getTokens().push(rootViewControllerName);
                }
            }
            bn.showAD(true);
        }
    }

    // ===== 浏览器代理 ===== //
    private static DGAdBrowserAgent mBrowserAgent = DGAdBrowserAgent.IN_APP;

    public static DGAdBrowserAgent getBrowserAgent() {
        return mBrowserAgent;
    }

    public static void setBrowserAgent(DGAdBrowserAgent browserAgent) {
        mBrowserAgent = browserAgent;
    }
    // ===== 浏览器代理 ===== //

    // ===== 自动加载 ===== //
    public boolean isAutoLaunch() {
        return mAutoLaunch;
    }

    /**
     * Setting false holds back the automatic launch until launch() is called.
     */
    public void setAutoLaunch(boolean autoLaunch) {
        mAutoLaunch = autoLaunch;
    }
    // ===== 自动加载 ===== //

    public void onCreate(Activity activity, String prefix) { // prefix=package name
        // Sets up shared context first, because updateConfigs and later callbacks read DGAdUtils'
        // context, handler and activity.
        Log.i("DGAd", "VERSION_STRING=1.3.3");
        mActivity = new WeakReference<>(activity);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        DGAdUtils.setContext(activity);
        DGAdUtils.setHandler(mainHandler);

        // Creates the network monitor with this activity; monitoring itself starts only at the end
        // of initAd.
        DGAdNetwork.getInstance(activity);
        // A null or empty prefix leaves the device list's package name unchanged.
        if (prefix != null && !prefix.isEmpty()) {
            DGS3Devices.setPackageName(prefix);
        }
        // Registers the default native renderer; NoSuchFieldError occurs when a referenced
        // resource field is absent at runtime, and in that case only the renderer is skipped.
        try {
            DGAdStaticNativeAdRenderer adRenderer = new DGAdStaticNativeAdRenderer(
                    new DGAdViewBinder.Builder(R.layout.native_ad_layout)
                            .titleId(R.id.native_title)
                            .textId(R.id.native_text)
                            .mediaLayoutId(R.id.native_mediaLayout)
                            .iconImageId(R.id.native_icon_image)
                            .callToActionId(R.id.native_cta)
                            .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                            .build());
            DGAdNativeRendererRegistry.getInstance().registerAdRenderer(adRenderer);
        } catch (NoSuchFieldError error) {
            // 捕获 NoSuchFieldError 异常
            error.printStackTrace();
        }

        // Listeners are registered before any loading starts, so the cache and device callbacks
        // reach this manager.
        DGAdCacheDataBase.getInstance().setListener(this);
        DGS3Devices.getInstance().setListener(this);
        for (DGAdMediationManagerListener listener : mListeners) {
            listener.onSdkInitStart("Self+Max");
        }
        DGAdLifecycleManager.getInstance().onCreate(activity);

        // Config loading is deferred through DGAdUtils.runOnUIThread; updateConfigs reads
        // getActivity, so the activity stored above must still be alive when it runs.
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                updateConfigs();
            }
        }, 0);
        // In toast debug mode, warns when no exception handler has been registered.
        if (DGAdSetting.getExceptionHandler() == null) {
            debugToast("未注册广告聚合异常处理！");
        }
    }

    public void onStart(Activity activity) {
        DGAdLifecycleManager.getInstance().onStart(activity);
    }

    public void onStop(Activity activity) {
        DGAdLifecycleManager.getInstance().onStop(activity);
    }

    public void onPause(Activity activity) {
        // The background flag is set even before launch, so initAd can start the timer later.
        mEnterbackground = true;
        // After launch, the timer is restarted from zero, and banners are paused along with their
        // refresh timers right away; the other placements pause only when the timer fires.
        if (mLaunched) {
            stopEnterBackgroundTimer();
            startEnterBackgroundTimer();
            if (mPlacements != null) {
                for (DGAdPlacement placement : mPlacements) {
                    if (placement.getAdtype().isBanner()) {
                        placement.pause();
                        placement.pauseRefreshTimer();
                    }
                }
            }
        }
        DGAdLifecycleManager.getInstance().onPause(activity);
    }

    public void onResume(Activity activity) {
        mEnterbackground = false;
        // Cancels any pending background pause before checking the network.
        stopEnterBackgroundTimer();
        if (mLaunched) {
            NetworkInfo networkInfo = DGAdNetwork.getInstance(activity).getNetworkInfo();
            // Placements are resumed only when the network is connected; otherwise they stay
            // paused until onNetworkStatusDidChange reports a connection.
            if (networkInfo != null && networkInfo.isConnected()) {
                resume();
                if (mPlacements != null) {
                    for (DGAdPlacement placement : mPlacements) {
                        if (placement.getAdtype().isBanner()) {
                            placement.resume();
                            placement.resumeRefreshTimer();
                        }
                    }
                }
            }
        }
        DGAdLifecycleManager.getInstance().onResume(activity);
    }

    public void onDestroy(Activity activity) {
        // Stops network monitoring, destroys every placement and cancels the background timer;
        // mPlacements itself is kept.
        DGAdNetwork.getInstance(activity).stopMonitoring();
        DGAdLifecycleManager.getInstance().onDestroy(activity);
        if (mPlacements != null) {
            for (DGAdPlacement placement : mPlacements) {
                placement.destroy();
            }
        }
        stopEnterBackgroundTimer();
    }

    public void onRestart(Activity activity) {
        DGAdLifecycleManager.getInstance().onRestart(activity);
    }

    public boolean onBackPressed(Activity activity) {
        return DGAdLifecycleManager.getInstance().onBackPressed(activity);
    }

    /**
     * Launch runs only once the ecpm and MAX configs and the device list have loaded; before then it
     * just turns auto launch on, so the loaded callbacks start it later.
     */
    public void launch() {
        if (mEcpmLoaded && mMaxLoaded && mDevicesLoaded) {
            launchEcpm();
        } else if (!mAutoLaunch) {
            mAutoLaunch = true;
        }
    }

    public void pause() {
        // Before placements exist, nothing happens and mPaused stays false, so a later resume does
        // nothing either.
        if (!mPaused && mPlacements != null) {
            mPaused = true;
            for (DGAdPlacement placement : mPlacements) placement.pause();
        }
    }

    public void resume() {
        // Resumes only placements that a previous pause stopped.
        if (mPaused && mPlacements != null) {
            mPaused = false;
            for (DGAdPlacement placement : mPlacements) placement.resume();
        }
    }

    /**
     * The three loaded callbacks share one pattern: set their own flag, then launch if the other
     * two are already set and auto launch is on. The last one to arrive therefore triggers
     * launchEcpm.
     */
    @Override
    public void onDevicesLoaded(DGS3Devices devices) {
        DGAdLog.d("onDevicesLoaded");
        mDevicesLoaded = true;
        if (mEcpmLoaded && mMaxLoaded && mAutoLaunch) launchEcpm();
    }

    @Override
    public void onMaxConfigLoaded(DGAdConfig cfg) {
        DGAdLog.d("onMaxConfigLoaded");
        mMaxLoaded = true;
        if (mEcpmLoaded && mDevicesLoaded && mAutoLaunch) launchEcpm();
    }

    @Override
    public void onEcpmConfigLoaded(DGAdConfig cfg) {
        DGAdLog.d("onEcpmConfigLoaded");
        mEcpmLoaded = true;
        if (mDevicesLoaded && mMaxLoaded && mAutoLaunch) launchEcpm();
    }

    private void updateConfigs() {
        // Needs a live activity. It starts the device-list update and the async config load with
        // this manager as the listener, which leads to the three loaded callbacks.
        Context context = getActivity().getApplicationContext();
        DGS3Devices.getInstance().updateDevices();
        DGAdConfig.getInstance().async(context, this);
    }

    private void launchEcpm() {
        // The guard is set before any checks, so if either config is null below, the method
        // returns and later calls return at once.
        if (mLaunched) return;
        mLaunched = true;
        // Low-end devices get the Min cache strategy and all others get Max; the configs are then
        // requested again with that strategy set.
        if (DGS3Devices.getInstance().isLowDevice()) {
            DGAdConfig.getInstance().setStrategy(DGAdCacheStrategy.Min);
        } else {
            DGAdConfig.getInstance().setStrategy(DGAdCacheStrategy.Max);
        }
        DGAdConfig.getInstance().async(getActivity().getApplicationContext(), this);
        JSONObject maxcfg = DGAdConfig.getInstance().getMaxConfig();
        if (maxcfg == null) {
            DGAdSetting.recordException("getMaxConfig is null");
            return;
        }
        if (DGAdConfig.getInstance().getEcpmConfig() == null) {
            DGAdSetting.recordException("getEcpmConfig is null");
            return;
        }
        String testDevices = DGAdRemoteConfig.getInstance().getStringForKey("test_devices", null);
        // Debug mode and debug toasts are turned on when the advertising id occurs anywhere in the
        // test_devices string, a plain substring check.
        if (testDevices != null && !testDevices.isEmpty()) {
            String aid = Supports.getAdvertisingId();
            if (aid != null && testDevices.contains(aid)) {
                DGAdSetting.setDebug(true);
                enableToastDebug(true);
            }
        }
        // MAX is initialized with the MAX config's disable_auto_retry flag; its completion arrives
        // in onMaxInitialized, which calls initAd.
        boolean disableAutoRetry = maxcfg.optBoolean("disable_auto_retry", false);
        Supports.setListener(this);
        Supports.initMAX(getActivity(), disableAutoRetry);
    }

    private void initAd(String iso) {
        // A null or empty country, or a repeat call, is ignored.
        if (iso == null || iso.isEmpty() || mInitAd) {
            return;
        }
        JSONObject maxcfg;
        // Chooses the per-country block by lowercased ISO code and falls back to "all" when that
        // key is missing or null; for example "US" looks up "us". If neither block exists, the
        // method returns with mInitAd still false, so a later call can retry.
        if (DGAdConfig.getInstance().getMaxConfig().isNull(iso.toLowerCase(Locale.US))) {
            maxcfg = DGAdConfig.getInstance().getMaxConfig().optJSONObject("all");
        } else {
            maxcfg = DGAdConfig.getInstance().getMaxConfig().optJSONObject(iso.toLowerCase(Locale.US));
        }
        if (maxcfg == null) {
            return;
        }
        String amazonAppKey = maxcfg.optString("amazon_app_key", "");
        Supports.init(getActivity(), amazonAppKey);
        mInitAd = true;
        List<DGAdPlacement> list = new ArrayList<>();
        // banner_0 comes only from the MAX config, whether or not the ecpm placement list includes
        // it.
        if (maxcfg.has("banner_0")) {
            JSONObject banner0 = maxcfg.optJSONObject("banner_0");
            if (banner0 != null) {
                String unit = banner0.optString("unit_id");
                String amazonUnitId = banner0.optString("amazon_unit_id");
                String amazonPadUnitId = banner0.optString("amazon_pad_unit_id");
                DGAdBannerPlacement banner = new DGAdBannerPlacement("banner_0", unit, amazonUnitId, amazonPadUnitId, this);

                list.add(banner);
            }
        }
        // Each ecpm placement with a non-empty platform list becomes a placement of the class for
        // its ad type.
        String[] placements = DGAdConfig.getInstance().getPlacements();
        if (placements != null) {
            for (String placement : placements) {
                JSONObject platforms = DGAdConfig.getInstance().getPlatforms(placement);
                if (platforms != null && platforms.length() != 0) {
                    DGAdType adtype = DGAdConfig.getAdType(placement);
                    if (DGAdType.Interstitial == adtype) {
                        String unit = null;
                        String amazonUnitId = null;
                        boolean videoUnit = false;
                        if (maxcfg.has(placement)) {
                            JSONObject idconfig = maxcfg.optJSONObject(placement);
                            if (idconfig != null) {
                                unit = idconfig.optString("unit_id");
                                amazonUnitId = idconfig.optString("amazon_video_unit_id");
                                // An amazon_video_unit_id marks a video unit; only when it is
                                // empty does amazon_unit_id apply. For example, video "v1" gives
                                // videoUnit true and unit "v1".
                                if (TextUtils.isEmpty(amazonUnitId)) {
                                    amazonUnitId = idconfig.optString("amazon_unit_id");
                                } else {
                                    videoUnit = true;
                                }
                            }
                        }
                        DGAdInterstitialPlacement interstitial = new DGAdInterstitialPlacement(placement, unit, amazonUnitId, videoUnit, this);
                        list.add(interstitial);
                        // In debug mode, the MAX ad starts loading as soon as the placement is
                        // created.
                        if (DGAdSetting.isDebug() && interstitial.getMaxAd() != null) {
                            interstitial.getMaxAd().loadAd(getActivity());
                        }
                    } else if (DGAdType.RewardedVideo == adtype) {
                        String unit = null;
                        String amazonUnitId = null;
                        if (maxcfg.has(placement)) {
                            JSONObject idconfig = maxcfg.optJSONObject(placement);
                            if (idconfig != null) {
                                unit = idconfig.optString("unit_id");
                                amazonUnitId = idconfig.optString("amazon_unit_id");
                            }
                        }
                        DGAdRewardedVideoPlacement rewarded = new DGAdRewardedVideoPlacement(placement, unit, amazonUnitId, this);
                        list.add(rewarded);
                        if (DGAdSetting.isDebug() && rewarded.getMaxAd() != null) {
                            rewarded.getMaxAd().loadAd(getActivity());
                        }
                    } else if (DGAdType.Native == adtype) {
                        list.add(new DGAdNativePlacement(placement, this));
                    } else {
                        // Any other ad type is logged and gets no placement.
                        DGAdLog.w("skip ad type=%s", adtype);
                    }
                }
            }
        }
        // From here on, getPlacement finds these placements; setNoAdDefault is run again so the
        // no-ad choice covers them.
        mPlacements = list.toArray(new DGAdPlacement[list.size()]);
        if (mNoAd) setNoAdDefault();

        // One worker thread for the delayed MAX loads. shutdown() below stops new tasks, but
        // ScheduledThreadPoolExecutor by default still runs delayed tasks that were already
        // scheduled.
        ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);
        if (maxcfg.optBoolean("disable_self_mediation", false)) {
            for (DGAdMediationManagerListener listener : mListeners) {
                listener.onSdkInitComplete("Max");
            }
        } else {
            for (DGAdMediationManagerListener listener : mListeners) {
                listener.onSdkInitComplete("Self+Max");
            }
        }

        // Tokens, enabled flags and banner positions queued before launch are applied here; a
        // placement with no stored flag keeps its own.
        for (DGAdPlacement placement : mPlacements) {
            String name = placement.getPlacement();
            String token = mTokens.get(name);
            // Passes the queued token, which may be null, to every placement.
            placement.getTokens().set(token);

            Boolean enabled = mEnableds.get(name);
            // Null means enablePlacement was never called for this name, which keeps the
            // placement's own flag: enabled, unless setNoAdDefault above turned it off.
            boolean enable = enabled == null ? placement.isEnabled() : enabled;

            // With self mediation disabled, full-screen placements have their own cache turned off
            // and load straight through MAX, but only if enabled: rewarded at 0 s and others at
            // INTERSTITIAL_DELAY seconds. Other placements and the self-mediation path use the
            // enabled flag as is.
            if (maxcfg.optBoolean("disable_self_mediation", false)) {
                if (placement.getAdtype().isFullScreenAd()) {
                    placement.enableCache(false);
                    if (enable) {//开关没有关闭，则加载展示。
                        scheduledExecutorService.schedule(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on the scheduler thread and uses whatever activity
                                // DGAdUtils holds when the delay ends.
                                placement.getMaxAd().loadAd(DGAdUtils.getActivity());
                            }
                        }, placement.getAdtype().isRewardedAd() ? 0 : INTERSTITIAL_DELAY, TimeUnit.SECONDS);
                    }
                } else {
                    placement.enableCache(enable);
                }
            } else {
                placement.enableCache(enable);
            }

            // A queued banner position is replayed with fill set to false.
            if (placement.getAdtype().isBanner()) {
                BannerPos pos = mVisibles.get(name);
                if (pos != null) showBanner(name, pos.top, false, pos.anchor);
            }
        }
        scheduledExecutorService.shutdown();

        Context context = DGAdUtils.getContext();
        // Starts monitoring now and applies the current network state at once, so placements begin
        // paused when offline.
        DGAdNetwork.getInstance(context).registerListener(this);
        DGAdNetwork.getInstance(context).startMonitoring();
        onNetworkStatusDidChange(DGAdNetwork.getInstance(context).getNetworkInfo());

        for (DGAdMediationManagerListener listener : mListeners) {
            listener.onAdMediationDidLaunch();
        }

        // If the app went to the background before launch, onPause skipped the timer, so it is
        // started here.
        if (mEnterbackground) {
            stopEnterBackgroundTimer();
            startEnterBackgroundTimer();
        }
    }

    public double getEcpm(String placementType, String platformType) {
        DGAdPlacement placement = getPlacement(placementType);
        // A placement missing from the ecpm config (the MAX banner) has no placement data.
        if (placement != null && placement.getPlacementData() != null) {
            // Maps the platform name to its platform id and returns that id's price; unknown
            // placements or platforms give 0.
            String platformId = placement.getPlacementData().getPlatformId(platformType);
            if (platformId != null) {
                return placement.getPlacementData().getPrice(platformId);
            }
        }
        return 0;
    }

    @Override
    public void onCacheDidInsert(DGAdCacheDataBase db, final DGAdAdapter adapter) {
        // Checked twice, here and inside the posted runnable, because placements may not exist
        // yet. The adapter goes to every placement whose ad type matches.
        if (mPlacements == null) return;
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mPlacements == null) return;
                for (DGAdPlacement p : mPlacements) {
                    if (p.getAdtype() == adapter.getAdType()) {
                        p.onAdapterCached(adapter);
                    }
                }
            }
        }, 0);
    }

    @Override
    public void onCacheDidRemove(DGAdCacheDataBase db, final DGAdAdapter adapter) {
        // Same dispatch as onCacheDidInsert, for removals.
        if (mPlacements == null) return;
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mPlacements == null) return;
                for (DGAdPlacement p : mPlacements) {
                    if (p.getAdtype() == adapter.getAdType()) {
                        p.onAdapterRemoved(adapter);
                    }
                }
            }
        }, 0);
    }

    @Override
    public void onPlacementClick(DGAdPlacement placement, DGAdInfo info, Object handle) {
        DGAdLog.d("onPlacementClick:%s:%s", placement.getPlacement(), info.getPlatformId());
        debugToast("点击 %s,等级=%s,平台=%s,广告位=%s,CreativeID=%s", info.getAdType(), info.getGrade(), info.getPlatform(), info.getNetworkPlacementId(), info.getCreativeId());
        for (DGAdMediationManagerListener listener : mListeners) {
            listener.onPlacementClick(placement, info, handle);
        }
    }

    @Override
    public void onStartLoad(DGAdType type, String ad) {
        DGAdLog.d("onStartLoad:%s", type.name());
        for (DGAdMediationManagerListener listener : mListeners) {
            listener.onStartLoad(type, ad);
        }
    }

    @Override
    public void onPlacementFilled(DGAdPlacement placement, DGAdInfo info) {
        DGAdLog.d("onPlacementFilled:%s:%s", placement.getPlacement(), info.getPlatformId());
        for (DGAdMediationManagerListener listener : mListeners) {
            listener.onPlacementFilled(placement, info);
        }
    }

    @Override
    public void onPlacementImpression(DGAdPlacement placement, DGAdInfo info, Object handle) {
        DGAdLog.d("onPlacementImpression:%s:%s", placement.getPlacement(), info.getPlatformId());
        debugToast("展示 %s,等级=%s,平台=%s,广告位=%s,CreativeID=%s", info.getAdType(), info.getGrade(), info.getPlatform(), info.getNetworkPlacementId(), info.getCreativeId());
        for (DGAdMediationManagerListener listener : mListeners) {
            listener.onPlacementImpression(placement, info, handle);
        }
        // Full-screen impressions also call unlockBanner.
        if (info.getAdType().isFullScreenAd()) {
            unlockBanner();
        }
    }

    /**
     * The handle is not passed on; listeners receive only the placement and the info.
     */
    @Override
    public void onRevenuePaid(DGAdPlacement placement, DGAdInfo info, Object handle) {
        for (DGAdMediationManagerListener listener : mListeners) {
            listener.onRevenuePaid(placement, info);
        }
    }

    @Override
    public void onBannerDidRefresh(DGAdPlacement placement, String ad) {
        DGAdLog.d("onBannerDidRefresh:%s:%s", placement.getPlacement(), ad);
        for (DGAdMediationManagerListener listener : mListeners) {
            listener.onBannerDidRefresh(placement, ad);
        }
    }

    @Override
    public void onBannerDidFailToRefresh(DGAdPlacement placement, String ad) {
        DGAdLog.d("onBannerDidFailToRefresh:%s", placement.getPlacement());
        for (DGAdMediationManagerListener listener : mListeners) {
            listener.onBannerDidFailToRefresh(placement, ad);
        }
    }

    @Override
    public void onPlacementDismissed(DGAdPlacement placement, DGAdInfo info) {
        DGAdLog.d("onPlacementDismissed:%s:%s", placement.getPlacement(), info.getPlatformId());
        debugToast("关闭 %s,等级=%s,平台=%s,广告位=%s,CreativeID=%s", info.getAdType(), info.getGrade(), info.getPlatform(), info.getNetworkPlacementId(), info.getCreativeId());
        for (DGAdMediationManagerListener listener : mListeners) {
            listener.onPlacementDismissed(placement, info);
        }
    }

    @Override
    public void onPlacementFailedToShow(DGAdPlacement placement, DGAdInfo info) {
        DGAdLog.d("onPlacementFailedToShow:%s:%s", placement.getPlacement(), info.getPlatformId());
        for (DGAdMediationManagerListener listener : mListeners) {
            listener.onPlacementFailedToShow(placement, info);
        }
    }

    @Override
    public void onRewardedAdPlayCompleted(DGAdPlacement placement, DGAdInfo info) {
        DGAdLog.d("onRewardedAdPlayCompleted:%s:%s", placement.getPlacement(), info.getPlatformId());
        debugToast("收到奖励 %s,等级=%s,平台=%s,广告位=%s", info.getAdType(), info.getGrade(), info.getPlatform(), info.getNetworkPlacementId());
        for (DGAdMediationManagerListener listener : mListeners) {
            listener.onRewardedVideoPlayCompleted(placement, info);
        }
    }

    @Override
    public void onRewardedAdDidFailToPlay(DGAdPlacement placement, DGAdInfo info) {
        DGAdLog.d("onRewardedAdDidFailToPlay:%s:%s", placement.getPlacement(), info.getPlatformId());
        debugToast("播放失败 %s,等级=%s,平台=%s,广告位=%s", info.getAdType(), info.getGrade(), info.getPlatform(), info.getNetworkPlacementId());
        for (DGAdMediationManagerListener listener : mListeners) {
            listener.onRewardedVideoDidFailToPlay(placement, info);
        }
    }

    @Override
    public boolean onAdDidLoadEvent(DGAdEvent event) {
        // The first placement of the same ad type that returns non-null from its handler claims
        // the event, and the method returns true; with no placements or no taker it returns false.
        if (mPlacements == null) return false;
        for (DGAdPlacement placement : mPlacements) {
            if (placement.getAdtype() == event.getAdType()) {
                if (placement.onAdDidLoadEvent(event) != null) return true;
            }
        }
        return false;
    }

    @Override
    public void onNetworkStatusDidChange(NetworkInfo networkInfo) {
        // Null network info counts as disconnected and pauses; a connection resumes only while the
        // app is in the foreground.
        if (networkInfo != null && networkInfo.isConnected()) {
            if (!mEnterbackground) resume();
        } else {
            pause();
        }
    }

    private void startEnterBackgroundTimer() {
        // Only one timer exists at a time. When it fires, it clears its own reference first, so a
        // later start can create a new one, and then pauses every placement.
        if (mEnterbackgroundTimer == null) {
            mEnterbackgroundTimer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                @Override
                public void run(DGAdTimer timer) {
                    mEnterbackgroundTimer = null;
                    pause();
                }
            }, EnterBackgroundDelay, false);
            mEnterbackgroundTimer.scheduleNow();
        }
    }

    private void stopEnterBackgroundTimer() {
        // Invalidating and clearing the timer lets startEnterBackgroundTimer create a fresh one.
        if (mEnterbackgroundTimer != null) {
            mEnterbackgroundTimer.invalidate();
            mEnterbackgroundTimer = null;
        }
    }

    @Override
    public void onMaxInitialized(String country) {
        // An empty country from MAX falls back to the device country code before initAd.
        if (country == null || country.isEmpty()) {
            country = DGAdUtils.getCountryCode();
        }
        if (DGAdSetting.isDebug()) {
            Log.i("DGAdMediationManager", "onMaxInitialized: " + country);
        }
        initAd(country);
    }

    public void overridePlacementSaturation(String placement, long saturation) {
    }

    public void overrideSchedualInterval(long interval) {
    }

    public void unlockBanner() {
    }

    public void enablePlacementSubs(String placement) {
    }

    public static String getVersion() {
        return VERSION_STRING;
    }

    /**
     * Banner position queued by showBanner for a placement that does not exist yet; initAd replays
     * it once the banner is created.
     */
    static class BannerPos {
        public boolean top;
        public DGAdAnchor anchor;

        public BannerPos(boolean _top, DGAdAnchor _anchor) {
            top = _top;
            anchor = _anchor;
        }
    }
}
