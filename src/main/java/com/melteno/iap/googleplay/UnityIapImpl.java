/*
 * Connects the Unity-facing in-app purchase interface to the DDIap singleton. setup reads manifest
 * metadata through Util.getMetaData, turns the comma lists into SKU lists, and hands them to
 * onCreate. onCreate marks the bridge initialised, forwards app lifecycle events to DDIap, and
 * installs a DDIapCallback that converts billing types into Unity types before passing them to
 * mCallback. The purchase, subs and updateSubs entry points share one lock flag, which only the
 * finish and fail callbacks clear. Most queries return false, empty or nothing until onCreate has
 * run.
 */
package com.melteno.iap.googleplay;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.melteno.common.AppContext;
import com.melteno.common.ui.LoadingIndicator;
import com.melteno.common.util.Util;
import com.melteno.unity.iap.IUnityIap;
import com.melteno.unity.iap.IUnityPurchase;
import com.melteno.unity.iap.IUnitySkuDetails;
import com.melteno.unity.iap.UnityIapCallback;

import java.util.Arrays;
import java.util.List;

public class UnityIapImpl implements IUnityIap {

    /**
     * Set true the moment onCreate runs, before DDIap reports whether billing setup succeeded, so
     * it means setup was started rather than that it finished.
     */
    private boolean mInited = false;
    /**
     * Becomes true on the first subscription update callback, even one with no purchases.
     */
    private boolean mSubsInited = false;
    private UnityIapCallback mCallback;
    /**
     * Set by isLockPay and cleared only in the purchase finish and fail callbacks, so at most one
     * purchase, subs or updateSubs flow is in progress at a time.
     */
    private boolean purchaseLock = false;

    /**
     * 是否初始化成功
     */
    @Override
    public boolean isIapSetup() {
        return mInited;
    }

    /**
     * 订阅是否初始化成功
     */
    @Override
    public boolean isSubsSetup() {
        return mSubsInited;
    }

    /**
     * 是否支持IAP
     */
    @Override
    public boolean isIapSupported() {
        if (mInited) {
            // Billing support is asked of DDIap only after onCreate has run; before that it is
            // false.
            return DDIap.getInstance().isBillingSupported();
        }
        return false;
    }

    /**
     * 是否支持订阅
     */
    @Override
    public boolean isSubsSupported() {
        if (mInited) {
            // Once initialised, this gives the same answer as isSubsSupported's own flag, so it is
            // false until a subscription update has arrived.
            return mSubsInited;
        }
        return false;
    }

    /**
     * 广告是否已经免除
     */
    @Override
    public boolean isAdRemoved() {
        // Unlike its neighbours, this does not check mInited and goes straight to DDIap.
        return DDIap.getInstance().isNoAD();
    }

    /**
     * 订阅url
     */
    @Override
    public String getSubsUrl() {
        if (mInited) {
            return DDIap.getInstance().userManagerSubscription();
        }
        return "";
    }

    /**
     * 订阅列表
     */
    @Override
    public IUnityPurchase[] getSubs() {
        if (mInited) {
            Purchase[] subscriptions = DDIap.getInstance().getSubscriptions();
            // A null or empty subscription list yields a zero-length array, so callers never
            // receive null here.
            if (subscriptions != null && subscriptions.length > 0) {
                int i = 0;
                IUnityPurchase[] purchases = new IUnityPurchase[subscriptions.length];
                for (Purchase purchase : subscriptions) {
                    // Output keeps the same order as DDIap's subscription array, one converted
                    // entry per purchase.
                    purchases[i++] = DDIap.getInstance().toUnityPurchase(purchase);
                }
                return purchases;
            }
        }
        return new IUnityPurchase[0];
    }

    /**
     * 元数据key：com.melteno.iab.key
     */
    static final String kIabMetaData_Key = "com.melteno.iab.key";
    /**
     * 元数据noad：com.melteno.iab.noad
     */
    static final String kIabMetaData_Noad = "com.melteno.iab.noad";

    /**
     * 元数据免广告产品ID列表：
     */
    static final String kIabMetaData_Skus_Noad = "com.melteno.iab.skus.noad";
    /**
     * 元数据应用内产品ID列表：
     */
    static final String kIabMetaData_Skus_InApp = "com.melteno.iab.skus.inapp";

    /**
     * 元数据订阅产品ID列表：
     */
    static final String kIabMetaData_Skus_Subs = "com.melteno.iab.skus.subs";

    /**
     * Non consumable item Ids, separated by commas
     */
    static final String kIabMetaData_Skus_Non_Consumable = "com.melteno.iab.skus.non_consumable";

    /**
     * 启动IAP
     */
    @Override
    public void setup(Context context, final UnityIapCallback callback) {
        // Once onCreate has run, later setup calls are ignored, including their callback. If the
        // key was missing, mInited stays false, so a later call replaces mCallback and tries
        // again.
        if (mInited)
            return;

        // The callback is stored before the key check, so with no key, purchase calls can still
        // report failure through it.
        mCallback = callback;

        String key = Util.getMetaData(kIabMetaData_Key);

        // With a null or empty key nothing below runs: mInited stays false and the gated methods
        // fail or return defaults.
        if (key != null && !key.isEmpty()) {
            List<String> inApp = null;
            List<String> subs = null;
            List<String> nonConsumable = null;
            String base64EncodedPublicKey = key;

            String skusStr = Util.getMetaData(kIabMetaData_Skus_InApp);

            if (!TextUtils.isEmpty(skusStr)) {
                // Splitting is on bare commas with no trimming, so "a,b" gives ["a","b"] but "a,
                // b" gives ["a"," b"].
                inApp = Arrays.asList(skusStr.split(","));
            }

            skusStr = Util.getMetaData(kIabMetaData_Skus_Subs);
            if (!TextUtils.isEmpty(skusStr)) {
                subs = Arrays.asList(skusStr.split(","));
            }

            skusStr = Util.getMetaData(kIabMetaData_Skus_Non_Consumable);
            // Both branches call onCreate, so the no-ad settings read below are applied to DDIap
            // after its onCreate, not before.
            if (skusStr != null && !skusStr.isEmpty()) {
                nonConsumable = Arrays.asList(skusStr.split(","));
                onCreate(base64EncodedPublicKey, inApp, subs, nonConsumable);
            } else {
                onCreate(base64EncodedPublicKey, inApp, subs, null);
            }

            skusStr = Util.getMetaData(kIabMetaData_Noad);
            if (skusStr != null && !skusStr.isEmpty()) {
                try {
                    // The no-ad value must be a decimal long. A non-numeric value is logged and
                    // skipped, and a number that DDIapType.parse maps to null is ignored.
                    long v = Long.parseLong(skusStr);
                    DDIap.DDIapType type = DDIap.DDIapType.parse(v);
                    if (type != null) {
                        DDIap.getInstance().setAutoNoAdTypes(type);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            skusStr = Util.getMetaData(kIabMetaData_Skus_Noad);
            if (skusStr != null && !skusStr.isEmpty()) {
                String[] skus = skusStr.split(",");
                for (int i = 0; i < skus.length; i++) {
                    // Each comma-separated SKU is flagged with setNoAdInfo(sku, true), one call
                    // per entry, including empty entries between adjacent commas.
                    DDIap.getInstance().setNoAdInfo(skus[i], true);
                }
            }

        }
    }

    /**
     * 已有购买进行中时返回true，否则加锁并返回false
     */
    private boolean isLockPay() {
        // A test-and-set on purchaseLock: the first caller takes the lock and gets false, and
        // later callers get true until a finish or fail callback resets it.
        if (purchaseLock) {
            return true;
        }
        purchaseLock = true;
        return false;
    }

    /**
     * 购买指定ID产品
     * @param sku: product id
     */
    @Override
    public void purchase(String sku) {
        // Before initialisation, failure is reported at once with null details and an empty error,
        // and the lock is not touched.
        if (!mInited) {
            if (mCallback != null) {
                mCallback.onIapPurchaseDidFail(sku, null, "");
            }
            return;
        }

        // If a flow is already running, the request is dropped with no start or fail callback.
        if (isLockPay()) {
            return;
        }

        if (mCallback != null) {
            IUnitySkuDetails iUnitySkuDetails = DDIap.getInstance().getSkuDetails(sku);
            // The start notification goes out before the billing flow is launched, carrying
            // whatever details DDIap holds for the SKU.
            mCallback.onIapPurchaseDidStart(sku, iUnitySkuDetails);
        }

        Activity activity = AppContext.getInstance().getActivity();
        // The progress indicator shown here is dismissed only in the finish and fail callbacks
        // inside onCreate.
        LoadingIndicator.showProgress(activity, false);
        DDIap.getInstance().purchase(activity, sku);
    }

    /**
     * 订阅。
     * @param sku: product id
     */
    @Override
    public void subs(String sku) {
        if (!mInited) {
            if (mCallback != null) {
                // Same guard, lock and callback order as purchase. Only the DDIap call at the end
                // differs.
                mCallback.onIapPurchaseDidFail(sku, null, "");
            }
            return;
        }

        if (isLockPay()) {
            return;
        }


        if (mCallback != null) {
            IUnitySkuDetails iUnitySkuDetails = DDIap.getInstance().getSkuDetails(sku);
            mCallback.onIapPurchaseDidStart(sku, iUnitySkuDetails);
        }

        Activity activity = AppContext.getInstance().getActivity();
        LoadingIndicator.showProgress(activity, false);
        DDIap.getInstance().subscription(activity, sku);
    }

    /**
     * 更新订阅。
     * @param sku: product id
     */
    @Override
    public void updateSubs(String oldSku, String sku) {
        if (!mInited) {
            if (mCallback != null) {
                // Failure and start are reported with the new SKU. oldSku goes only to DDIap.
                mCallback.onIapPurchaseDidFail(sku, null, "");
            }
            return;
        }

        if (isLockPay()) {
            return;
        }


        if (mCallback != null) {
            IUnitySkuDetails iUnitySkuDetails = DDIap.getInstance().getSkuDetails(sku);
            mCallback.onIapPurchaseDidStart(sku, iUnitySkuDetails);
        }

        Activity activity = AppContext.getInstance().getActivity();
        LoadingIndicator.showProgress(activity, false);
        DDIap.getInstance().updateSubscription(activity, oldSku, sku);
    }

    /**
     * 查询产品信息
     */
    @Override
    public void querySkuDetails(String[] skus) {
        if (!mInited) {
            return;
        }

        // Results arrive later through onIapQuerySkuDetailDidSucceed in the callback installed by
        // onCreate.
        DDIap.getInstance().querySkuDetails();
    }

    /**
     * 购买恢复
     */
    @Override
    public void restore() {
        if (!mInited) {
            return;
        }

        DDIap.getInstance().restore();
    }

    /**
     * 测试下：删除购买数据
     */
    @Override
    public void testReset() {

        if (!mInited) {
            return;
        }

        // Clears the no-ad state kept by DDIap, and only after initialisation.
        DDIap.getInstance().testClearNoAd();
    }

    /**
     * Calling this directly skips setup's metadata parsing and does not set mCallback, so
     * callbacks are forwarded only if setup stored one.
     */
    public void onCreate(String key, List<String> inAppSkus, List<String> subsSkus, List<String> nonConsumableSkus) {
        mInited = true;

        // Application resume maps to onStart then onResume, and pause to onPause then onStop,
        // matching the Activity order. Only game destruction calls onDestroy.
        AppContext.getInstance().registerAppLifecycleCallbacks(new AppContext.AppLifecycleCallbacks() {
            @Override
            public void onGameDidCreate(Activity activity) {
            }

            @Override
            public void onGameDidResume(Activity activity) {
            }

            @Override
            public void onGameDidPause(Activity activity) {
            }

            @Override
            public void onGameDidDestroy(Activity activity) {
                DDIap.getInstance().onDestroy();
            }

            @Override
            public void onAppDidResume(Context context) {
                DDIap.getInstance().onStart();
                DDIap.getInstance().onResume();
            }

            @Override
            public void onAppDidPause(Context context) {
                DDIap.getInstance().onPause();
                DDIap.getInstance().onStop();
            }
        });

        // The non-consumable list is passed as the last argument, after the callback.
        DDIap.getInstance().onCreate(key, inAppSkus, subsSkus, new DDIapCallback() {
            @Override
            public void onIapSetupDidFinish(boolean success) {
                if (mCallback != null) {
                    mCallback.onIapSetupDidFinish(success);
                }
            }

            @Override
            public void onIapPurchaseDidFinish(Purchase purchase) {
                // The lock is released and the indicator dismissed even when no Unity callback is
                // set, so the next purchase can start.
                purchaseLock = false;
                LoadingIndicator.dismiss();

                if (mCallback != null) {
                    IUnityPurchase unityPurchase = DDIap.getInstance().toUnityPurchase(purchase);
                    // Details are looked up by the SKU of the converted purchase, not by the SKU
                    // originally requested.
                    IUnitySkuDetails iUnitySkuDetails = DDIap.getInstance().getSkuDetails(unityPurchase.getSku());
                    mCallback.onIapPurchaseDidFinish(unityPurchase, iUnitySkuDetails);
                }
            }

            @Override
            public void onIapPurchaseDidFail(String sku, String error) {
                purchaseLock = false;
                LoadingIndicator.dismiss();

                // The details lookup happens whether or not a callback is set.
                IUnitySkuDetails unitySkuDetails = DDIap.getInstance().getSkuDetails(sku);
                if (mCallback != null) {
                    mCallback.onIapPurchaseDidFail(sku, unitySkuDetails, error);
                }
            }

            @Override
            public void onIapQuerySkuDetailDidSucceed(SkuDetails[] skuDetailsList) {
                if (mCallback != null) {
                    // skuDetailsList is read for its length, so it must not be null. The converted
                    // array keeps its order and size.
                    IUnitySkuDetails[] unitySkuDetails = new IUnitySkuDetails[skuDetailsList.length];
                    for (int i = 0; i < skuDetailsList.length; i++) {
                        unitySkuDetails[i] = DDIap.getInstance().toUnitySkuDetails(skuDetailsList[i]);
                    }
                    mCallback.onIapQuerySkuDetailDidSucceed(unitySkuDetails);
                }
            }

            @Override
            public void onIapSubscriptionDidUpdate(Purchase[] purchases) {
                // Subscriptions count as set up on any update. A null or empty list is forwarded
                // as null, whereas getSubs returns an empty array.
                mSubsInited = true;
                if (purchases != null && purchases.length > 0) {
                    if (mCallback != null) {
                        IUnityPurchase[] unityPurchases = new IUnityPurchase[purchases.length];
                        for (int i = 0; i < purchases.length; i++) {
                            unityPurchases[i] = DDIap.getInstance().toUnityPurchase(purchases[i]);
                        }
                        mCallback.onIapSubscriptionDidUpdate(unityPurchases);
                    }
                } else {
                    if (mCallback != null) {
                        mCallback.onIapSubscriptionDidUpdate(null);
                    }
                }
            }

        }, nonConsumableSkus);
    }
}
