/*
 * Wraps a BillingManager in a lazily created singleton that runs Google Play purchases and reports
 * results to a DDIapCallback. onCreate builds the manager. onStart and onResume start one query of
 * owned purchases and sku details, and the mQuery flag blocks further queries until onStop clears
 * it. Billing events arrive through the BillingUpdatesListener methods, are passed to
 * AppContext.run, and reach handlePurchases, which may set a persisted no-ad flag and then
 * consumes, acknowledges or directly reports each item. mCurrentSku holds the sku of the flow
 * started by purchase, subscription or updateSubscription, so that failures can be reported
 * against it. Updates that arrive while paused wait in mPendingPurchases until onResume.
 */
package com.melteno.iap.googleplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.melteno.common.AppContext;
import com.melteno.common.util.UiUtil;
import com.melteno.unity.iap.IUnityPurchase;
import com.melteno.unity.iap.IUnitySkuDetails;
import com.melteno.unity.iap.UnitySkuType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

/**
 * feature: 内购帮助类，提供IAP相关接口
 */
public class DDIap implements BillingManager.BillingUpdatesListener {
    static final     String    TAG                     = "melteno";
    /**
     * Keys of the purchase JSON; they match the field names that testHandlePurchase writes.
     */
    public static final String    ORIGINAL_SKU            = "productId";
    public static final String    ORIGINAL_ORDERID        = "orderId";
    public static final String    ORIGINAL_PURCHASETIME   = "purchaseTime";
    public static final String    ORIGINAL_PURCHASETOKEN  = "purchaseToken";
    public static final String    ORIGINAL_AUTORENEWING   = "autoRenewing";

    /**
     * Created on first use by getInstance and never replaced afterwards.
     */
    private static      DDIap     INSTANCE                 = null;

    BillingManager                mHelper;
    DDIapCallback                 mCallback;
    /**
     * Set by onPause and cleared by onResume; while it is true, successful purchase updates are
     * stored rather than handled.
     */
    boolean                       mPaused           = false;
    /**
     * Set by query and cleared only by onStop, so each start/stop cycle queries Play at most once.
     */
    boolean                       mQuery            = false;
    /**
     * Turned on only by testClearNoAd; it enables the toast shown after a successful consume.
     */
    boolean                       mTestModel        = false;
    public static String SUB_MANAGER_URL = "https://play.google.com/store/account/subscriptions";
    /**
     * Sku of the purchase flow in progress, or null; used to decide which failures to report and
     * cleared once that sku resolves.
     */
    String                        mCurrentSku;
    /**
     * Per-sku override of whether buying the sku removes ads; it is checked before mAutoNoAdType
     * and created lazily by setNoAdInfo.
     */
    HashMap<String, DDIapInfo>    mPurchaseInfo;
    static final String           KEY_NOAD                = "DDIap_NOAD";      // 去广告标记的本地缓存键
    int                           mNoAd                   = -1;   // =-1尚未读取本地缓存, =0没去广告标记, =1已经去广告
    /**
     * Rule applied when a purchased sku has no DDIapInfo entry; with the default, any
     * non-subscription purchase removes ads.
     */
    DDIapType                     mAutoNoAdType           = DDIapType.NonSubscription;
    List<Purchase>                mPendingPurchases;
    /**
     * Skus that are acknowledged rather than consumed; when null, every non-subscription sku is
     * treated as consumable.
     */
    List<String>                  mNonConsumedSkus;
    /**
     * Static, so it affects every instance; when true, purchase calls testHandlePurchase instead
     * of launching the Play flow.
     */
    private static boolean iapDebug = false;

    public enum DDIapType {
        None(0L),               // 不自动去除广告，完全手动
        NonSubscription(1L),    // 内购类型非订阅的，自动去除广告
        Subscription(2L),        // 订阅去除广告
        All(3L);                // 任何购买类型，自动去除广告
        private final long mValue;

        DDIapType(long v) {
            mValue = v;
        }

        public long getValue() {
            return mValue;
        }

        /**
         * Reverse of getValue; a value that matches no constant, e.g. 5, returns null.
         */
        public static DDIapType parse(long value){
            if(value == DDIapType.None.getValue()){
                return DDIapType.None;
            }else if(value == DDIapType.NonSubscription.getValue()){
                return DDIapType.NonSubscription;
            }else if(value == DDIapType.Subscription.getValue()){
                return DDIapType.Subscription;
            }else if(value == DDIapType.All.getValue()){
                return DDIapType.All;
            }
            return null;
        }
    }

    private DDIap() {
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized DDIap getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new DDIap();
        }
        return INSTANCE;
    }

    @Override
    public void onBillingSetupFinished() {
        AppContext.run(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    // Reports whether billing is supported at the moment setup finishes, so a
                    // manager that reports no support still triggers the callback.
                    mCallback.onIapSetupDidFinish(isBillingSupported());
                }
            }
        });
    }

    @Override
    public void onConsumePurchase(final Purchase p, final BillingResult r) {
        AppContext.run(new Runnable() {
            @Override
            public void run() {
                handlePurchase(p, r);
                // Shown only after testClearNoAd has enabled test mode.
                if (mTestModel && r.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    UiUtil.toast("测试接口 => Sku:%s 消费成功！广告生效需要重启！", p.getSkus().get(0));
                }
            }
        });
    }

    @Override
    public void onAcknowledgePurchase(final Purchase p, final BillingResult r) {
        AppContext.run(new Runnable() {
            @Override
            public void run() {
                handlePurchase(p, r);
            }
        });
    }

    /**
     * Handles the result of a consume or acknowledge. On OK and PURCHASED it always reports
     * success. On any other result it reports failure only when the sku is the flow in progress,
     * so a failed consume of a restored purchase produces no callback. Only the first sku of the
     * purchase is examined.
     */
    private void handlePurchase(Purchase purchase, BillingResult result) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (purchase.getSkus().get(0).equals(mCurrentSku)) {
                mCurrentSku = null;
            }
            if (mCallback != null) {
                mCallback.onIapPurchaseDidFinish(purchase);
            }
        } else {
            if (purchase.getSkus().get(0).equals(mCurrentSku)) {
                mCurrentSku = null;
                onPurchaseFailed(purchase.getSkus().get(0), result.getDebugMessage());
            }
        }
    }

    @Override
    public void onPurchasesUpdated(final BillingResult result, final List<Purchase> ps) {
        AppContext.run(new Runnable() {
            @Override
            public void run() {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // A second update that arrives while paused replaces the stored list instead
                    // of adding to it.
                    if (mPaused) {
                        mPendingPurchases = ps;
                    } else {
                        handlePurchases(ps);
                    }
                } else {
                    // On an error, each returned purchase is reported as failed. With a null or
                    // empty list, for example when the user cancels, the failure is reported for
                    // mCurrentSku instead.
                    if (ps != null && !ps.isEmpty()) {
                        for (Purchase purchase : ps) {
                            onPurchaseFailed(purchase.getSkus().get(0), result.getDebugMessage());
                        }
                    } else if (mCurrentSku != null) {
                        onPurchaseFailed(mCurrentSku, result.getDebugMessage());
                        mCurrentSku = null;
                    }
                }
            }
        });
    }

    @Override
    public void onSkuDetailsResponse(BillingResult result, final List<SkuDetails> skuDetailsList) {
        // A non-OK response is dropped here, so the callback hears nothing about the failed query.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            return;
        }
        AppContext.run(new Runnable() {
            @Override
            public void run() {
                handleSkuDetails(skuDetailsList);
            }
        });
    }

    private void handleSkuDetails(List<SkuDetails> skuDetailsList) {
        if (mCallback != null) {
            mCallback.onIapQuerySkuDetailDidSucceed(skuDetailsList.toArray(new SkuDetails[skuDetailsList.size()]));
        }
    }

    /**
     * Must run before most other calls: purchase and query reach mHelper only after canPurchase
     * has confirmed that it is non-null.
     */
    public void onCreate(String key,
                         List<String> subSkus,
                         List<String> nonSubSkus,
                         DDIapCallback callback,
                         List<String> nonConsumableSkus) {
        mCallback = callback;
        // Copies the list so that setNonConsumableSku never changes the caller's list.
        mNonConsumedSkus = nonConsumableSkus != null ? new ArrayList<>(nonConsumableSkus) : null;
        mHelper = new BillingManager(AppContext.getContext(), this, key, subSkus, nonSubSkus);
    }

    public void onDestroy() {
        if (mHelper != null) {
            mHelper.destroy();
            mHelper = null;
        }
    }

    public void onStart() {
        // When purchases are waiting, the query is skipped because onResume will handle them.
        if (mPendingPurchases != null) {
            return;
        }
        query();
    }

    public void onPause() {
        mPaused = true;
    }

    public void onResume() {
        mPaused = false;
        if (mPendingPurchases != null) {
            List<Purchase> purchases = mPendingPurchases;
            mPendingPurchases = null;
            handlePurchases(purchases);
        } else {
            query();
        }
    }

    public void onStop() {
        // Allows the next onStart or onResume to query again.
        mQuery = false;
    }

    private void query() {
        // canPurchase is false whenever mHelper is null, so the calls below always have a manager.
        if (mQuery || !canPurchase()) {
            return;
        }
        mQuery = true;

        // 查询已购商品以恢复购买，并查询商品详情
        mHelper.queryPurchases();
        mHelper.querySkuDetails();
    }

    public void showUnSupportMessageDialog() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(AppContext.getInstance().getActivity());
        builder.setTitle(com.melteno.iap.googleplay.R.string.dlg_iab_notice)
                .setMessage(com.melteno.iap.googleplay.R.string.dlg_iab_not_support)
                .setPositiveButton(com.melteno.iap.googleplay.R.string.dlg_iab_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    public void setAutoNoAdTypes(DDIapType type) {
        mAutoNoAdType = type;
    }

    public boolean isBillingSupported() {
        return mHelper != null && mHelper.isBillingSupported();
    }

    public boolean areSubscriptionsSupported() {
        return mHelper != null && mHelper.isSubscriptionSupported();
    }

    /**
     * Returns SUBSCRIPTION when the loaded details have type SUBS, CONSUMABLE when the sku is not
     * listed in mNonConsumedSkus, and ENTITLED otherwise. For example, a sku listed as
     * non-consumable whose details have type INAPP returns ENTITLED.
     */
    public UnitySkuType getSkuType(String sku) {
        if(mHelper != null) {
            SkuDetails details = mHelper.getSkuDetails(sku);
            if(details != null) {
                if(BillingClient.SkuType.SUBS.equals(details.getType())) {
                    return UnitySkuType.SUBSCRIPTION;
                }
            }
        }else if (isSubscriptions(sku)) {
            return UnitySkuType.SUBSCRIPTION;
        }
        if(isConsumable(sku)) {
            return UnitySkuType.CONSUMABLE;
        }
        return UnitySkuType.ENTITLED;
    }

    public IUnityPurchase toUnityPurchase(Purchase purchase) {
        return new PurchaseImpl(purchase, getSkuType(purchase.getSkus().get(0)));
    }
    public IUnitySkuDetails toUnitySkuDetails(SkuDetails sku) {
        return new SkuDetailsImpl(sku, getSkuType(sku.getSku()));
    }
    /**
     * Returns null until the manager holds details for the sku.
     */
    public IUnitySkuDetails getSkuDetails(String sku) {
        if(mHelper != null) {
            SkuDetails details = mHelper.getSkuDetails(sku);
            if(details != null) {
                return new SkuDetailsImpl(details, getSkuType(sku));
            }
        }
        return null;
    }
    public Purchase[] getSubscriptions() {
        if (mHelper != null) {
            return mHelper.getSubscriptions();
        }
        return null;
    }

    public boolean canPurchase() {
        return isBillingSupported();
    }

    /**
     * Reads the activity preferences only on the first call; later calls use the cached mNoAd.
     */
    public boolean isNoAD() {
        if (-1 == mNoAd) {
            SharedPreferences sp = AppContext.getInstance().getActivity().getPreferences(Context.MODE_PRIVATE);
            mNoAd = sp.getBoolean(KEY_NOAD, false) == true ? 1 : 0;
        }
        return 1 == mNoAd;
    }

    public boolean isSubscriptions(String sku) {
        return mHelper != null && mHelper.isSubscriptions(sku);
    }

    public boolean isSubscriptions(Purchase purchase) {
        return mHelper != null && mHelper.isSubscriptions(purchase);
    }
    public DDIapInfo getIapInfo(String sku) {
        if (mPurchaseInfo != null && mPurchaseInfo.containsKey(sku)) {
            return mPurchaseInfo.get(sku);
        }
        return null;
    }

    /**
     * Creates the override entry if it is missing, otherwise updates it, so the last call for a
     * sku decides the setting.
     */
    public void setNoAdInfo(String sku, boolean isNoAd) {
        DDIapInfo info = getIapInfo(sku);
        if (info == null) {
            if (mPurchaseInfo == null) {
                mPurchaseInfo = new HashMap<String, DDIapInfo>();
            }
            DDIapInfo newInfo = DDIapInfo.build(sku, isNoAd);
            mPurchaseInfo.put(sku, newInfo);
        } else {
            info.setNoAd(isNoAd);
        }
    }

    /**
     * 非消费类商品设置
     */
    public void setNonConsumableSku(String sku){
        // Null or empty skus are ignored, and duplicates are not added.
        if (sku != null && !sku.isEmpty()) {
            if(mNonConsumedSkus == null){
                mNonConsumedSkus = new ArrayList<>();
            }
            if(!mNonConsumedSkus.contains(sku)){
                mNonConsumedSkus.add(sku);
            }
        }
    }

    /**
     * 标记去广告并保存到本地
     */

    private void setNoAD() {
        // Returns early so that preferences are written at most once while the flag stays set.
        if(isNoAD()) {
            return;
        }
        mNoAd = 1;
        SharedPreferences sp = AppContext.getInstance().getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putBoolean(KEY_NOAD, true);
        e.apply();
    }


    private boolean isConsumable(String sku){
        if (mNonConsumedSkus != null) {
            return !mNonConsumedSkus.contains(sku);
        } else {
            return true;
        }
    }

    /**
     * A null message is replaced with a generic text chosen by billing support; an empty string is
     * passed through unchanged.
     */
    private void onPurchaseFailed(String sku, String msg) {
        if (mCallback != null) {
            if (msg != null) {
                mCallback.onIapPurchaseDidFail(sku, msg);
            } else {
                if (isBillingSupported()) {
                    mCallback.onIapPurchaseDidFail(sku, "An unknown error occured!");
                } else {
                    mCallback.onIapPurchaseDidFail(sku, "Can't purchase on this device!");
                }
            }
        }
    }

    /**
     * Null or empty lists are ignored. Otherwise the callback first gets a subscription snapshot,
     * and then each purchase is handled in order.
     */
    private void handlePurchases(List<Purchase> purchases) {
        if (purchases == null) {
            return;
        }
        if (purchases.isEmpty()) {
            return;
        }
        if (mCallback != null) {
            mCallback.onIapSubscriptionDidUpdate(getSubscriptions());
        }
        for (Purchase purchase : purchases) {
            // A purchase that is not yet PURCHASED (such as a pending one) is reported as failed,
            // with an empty message, only if it is the flow in progress; all others are skipped
            // silently.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                if (purchase.getSkus().get(0).equals(mCurrentSku)) {
                    onPurchaseFailed(mCurrentSku, "");
                    mCurrentSku = null;
                }
                continue;
            }
            DDIapInfo info = getIapInfo(purchase.getSkus().get(0));
            // An explicit DDIapInfo entry wins over the auto rule. For example, with the
            // Subscription rule and no entry, buying a one-time sku leaves ads on.
            if (!isNoAD()) {
                if (info != null) {
                    if (info.isNoAd()) {
                        setNoAD();
                    }
                } else {
                    if (DDIapType.None == mAutoNoAdType) {
                        // None
                    } else {
                        if (DDIapType.All == mAutoNoAdType) {
                            setNoAD();
                        } else if (DDIapType.Subscription == mAutoNoAdType && isSubscriptions(purchase)) {
                            setNoAD();
                        } else if (DDIapType.NonSubscription == mAutoNoAdType && !isSubscriptions(purchase)) {
                            setNoAD();
                        }
                    }
                }
            }
            // Consumable one-time items are consumed, with the result arriving through
            // onConsumePurchase. Other items are acknowledged through onAcknowledgePurchase, and
            // only already acknowledged ones are reported here directly.
            if(isConsumable(purchase.getSkus().get(0))
            && !isSubscriptions(purchase)) {
                //如果是消费，先消费后回调
                mHelper.consumeAsync(purchase);
            }else{
                if(!purchase.isAcknowledged()) {
                    mHelper.ackAsync(purchase);
                } else {
                    if (purchase.getSkus().get(0).equals(mCurrentSku)) {
                        mCurrentSku = null;
                    }
                    if (mCallback != null) {
                        mCallback.onIapPurchaseDidFinish(purchase);
                    }
                }
            }
        }
    }

    public void purchase(Activity activity, String sku) {
        // Fails at once unless the sku's details are already loaded, so querySkuDetails has to
        // have completed first.
        if ((!canPurchase() || mHelper.getSkuDetails(sku) == null)) {
            onPurchaseFailed(sku, null);
            showUnSupportMessageDialog();
            return;
        }
        // Set before the flow starts so that onPurchasesUpdated can report an error with an empty
        // list against this sku.
        mCurrentSku = sku;

        if(iapDebug) {
            testHandlePurchase(sku);
        }else{
            mHelper.launchBillingFlow(activity, sku);
        }
    }
    /**
     * Like purchase, but it also requires subscription support and has no debug path.
     */
    public void subscription(Activity activity, String sku) {
        if (!canPurchase() || !areSubscriptionsSupported()
                || mHelper.getSkuDetails(sku) == null) {
            onPurchaseFailed(sku, null);
            showUnSupportMessageDialog();
            return;
        }

        mCurrentSku = sku;

        mHelper.launchBillingFlow(activity, sku);
    }
    /**
     * Both skus need loaded details; any failure is reported against newSku, which becomes the
     * flow in progress.
     */
    public void updateSubscription(Activity activity, String oldSku, String newSku) {
        if (!canPurchase() || !areSubscriptionsSupported()
                || mHelper.getSkuDetails(oldSku) == null
        || mHelper.getSkuDetails(newSku) == null) {
            onPurchaseFailed(newSku, null);
            showUnSupportMessageDialog();
            return;
        }

        mCurrentSku = newSku;

        mHelper.launchBillingFlow(activity, newSku,oldSku);
    }

    /**
     * Returns the bare management URL when there is no subscription array. It adds sku and package
     * parameters from the first subscription in which both are non-empty, and returns an empty
     * string if none qualifies, including for an empty array.
     */
    public String userManagerSubscription() {
        Purchase[] subs = getSubscriptions();
        if(subs == null) {
            return SUB_MANAGER_URL;
        }
        for(Purchase purchase : subs) {
            if(!purchase.getSkus().get(0).equals("")&&!purchase.getPackageName().equals("")) {
                return SUB_MANAGER_URL +
                        String.format("?sku=%s&package=%s",
                                purchase.getSkus().get(0),
                                purchase.getPackageName());
            }
        }
        return "";
    }

    /**
     * 验证
     * 此方法过时，使用querySkuDetails，方法名跟更不易混淆
     */
    @Deprecated
    public void validate(String sku) {
        // The sku argument is ignored, and all details are queried.
        querySkuDetails();
    }

    /**
     * Cached details are delivered at once; if the cache is empty, Play is asked and the answer
     * arrives through onSkuDetailsResponse.
     */
    public void querySkuDetails() {
        if (canPurchase()) {
            List<SkuDetails> details = mHelper.getSkuDetails();
            if (details.isEmpty()) {
                mHelper.querySkuDetails();
            } else {
                handleSkuDetails(details);
            }
        }
    }

    /**
     * Unlike query, this is not limited by mQuery, so it can run any number of times.
     */
    public void restore() {
        if (canPurchase()) {
            mHelper.queryPurchases();
        } else {
            showUnSupportMessageDialog();
        }
    }

    public void restoreTransaction(){
        restore();
    }

    /////////////////////////////////////////  测试接口  ///////////////////////////////////

    public void testClearNoAd() {
        // Sets the auto rule to None and clears the overrides, so the purchases queried again
        // below cannot set the flag again. mNoAd is set to 0 rather than -1, so preferences are
        // not read again.
        UiUtil.toast("测试接口 => 清理去广告&非消费类型...");
        mTestModel = true;
        mPurchaseInfo = null;
        mNonConsumedSkus = null;
        mAutoNoAdType = DDIapType.None;
        mNoAd = 0;
        // 清除本地
        SharedPreferences sp = AppContext.getInstance().getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putBoolean(KEY_NOAD, false);
        e.apply();
        // 恢复购买
        if (mHelper != null) {
            mHelper.queryPurchases();
        }
    }

    /**
     * Builds a Purchase locally from JSON with purchaseState 1, an empty order id, an empty token
     * and an empty signature. It then applies the same no-ad rules as handlePurchases, keyed by
     * sku, but never consumes or acknowledges. If parsing throws, the callback receives null.
     */
    public void testHandlePurchase(String sku) {
        DDIapInfo info = getIapInfo(sku);
        String purchaseJson = String.format(Locale.US,
                "{\"orderId\": \"%s\"," +
                        "\"packageName\": \"%s\"," +
                        "\"productId\": \"%s\"," +
                        "\"purchaseTime\": %d," +
                        "\"purchaseState\": %d," +
                        "\"purchaseToken\": \"%s\"," +
                        "\"autoRenewing\": %b}",
                "",
                AppContext.getContext().getPackageName(),
                sku,
                System.currentTimeMillis(),
                1,
                "",
                isSubscriptions(sku));
        Purchase purchase= null;
        try {
            purchase = new Purchase(purchaseJson, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!isNoAD()) {
            if (info != null) {
                if (info.isNoAd()) {
                    setNoAD();
                }
            } else {
                if (DDIapType.None == mAutoNoAdType) {
                    // None
                } else {
                    if (DDIapType.All == mAutoNoAdType) {
                        setNoAD();
                    } else if (DDIapType.Subscription == mAutoNoAdType && isSubscriptions(sku)) {
                        setNoAD();
                    } else if (DDIapType.NonSubscription == mAutoNoAdType && !isSubscriptions(sku)) {
                        setNoAD();
                    }
                }
            }
        }

        if (sku.equals(mCurrentSku)) {
            mCurrentSku = null;
        }
        if (mCallback != null) {
            mCallback.onIapPurchaseDidFinish(purchase);
        }
    }

    /**
     * Affects only purchase; subscription and updateSubscription always launch the Play flow.
     */
    public static void setDebug(boolean debug) {
        iapDebug = debug;
    }
}
