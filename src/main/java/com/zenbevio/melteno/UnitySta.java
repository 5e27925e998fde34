/*
 * Records ad, revenue and app-open statistics in UserPrefs and turns counting thresholds into
 * named analytics events sent to Firebase, Facebook and, when a manifest token exists, Adjust.
 * onAppOpen must run first: it stamps the activation time, loads the newbie feature bitmask and
 * hooks activity lifecycle callbacks so onResume runs each time the app returns to the foreground.
 * Ad SDK callbacks arrive through onAdImpressionEvent, onRevenuePaid and the other on* methods,
 * update counters and revenue totals, then ask BuyAdCount, BuyTop and BuyMultiples to check their
 * events. All state is static and shared, so every method works on the same prefs keys and
 * bitmask.
 */
package com.zenbevio.melteno;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dralerix.melteno.template.DDJni;
import com.dralerix.melteno.template.UnityFB;
import com.dralerix.melteno.template.UnityFirebase;
import com.dralerix.melteno.template.Utils;
import com.lanvavo.diguogameshow.FGHelper;
import com.melteno.unity.iap.IUnityPurchase;
import com.melteno.unity.iap.IUnitySkuDetails;
import com.ixnotia.admediation.DGAdConfig;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.type.DGAdCacheGroupGrade;
import com.ixnotia.admediation.type.DGAdType;
import com.tinypiece.android.common.support.ADSupport;
import com.zenbevio.melteno.sta.BuyAdCount;
import com.zenbevio.melteno.sta.BuyMultiples;
import com.zenbevio.melteno.sta.BuyTop;
import com.zenbevio.melteno.sta.StaDefine;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class UnitySta {
    private static final String TAG = "UnitySta";
    private static final String kAppActivateTime = "device_activate_time";

    /**
     * Receives ad and purchase callbacks after the statistics are updated; when null, the
     * forwarding methods skip it.
     */
    private static Listener sListener;
    private static EventListener sEventListener;
    /**
     * Gates onAdRevenue: while false, neither the lifetime total nor the per-day ad revenue is
     * stored, so checkMultiplesEvent sees zero and returns early.
     */
    private static boolean sAdRevenueEnabled = false;
    /**
     * Bitmask of NewbieFunc values loaded in onAppOpen; zero disables onResume checks and the
     * newbie branches in onAdImpression.
     */
    private static long newbieFuncs = 0;
    private static long app_launch_time;

    private static final String kAdRevenue = "ad_revenue";
    private static final String kAdRevenueFormat = "ad_revenue_%d";
    /**
     * Number of leading install days (0-based) whose revenue is also stored under
     * ad_revenue_<day>; with 2, days 0 and 1 are kept.
     */
    private static int sAdRevenueDays = 2;
    private static final int nAdRevenueDays = 2;
    
    public static Listener getListener() {
        return sListener;
    }
    public static void setListener(Listener listener) {
        sListener = listener;
    }

    public static boolean isAdRevenueEnabled() { return sAdRevenueEnabled; }
    public static void setAdRevenueEnabled(boolean enabled) { sAdRevenueEnabled = enabled; }
    public static int getAdRevenueDays() { return sAdRevenueDays; }
    public static void setAdRevenueDays(int days) { sAdRevenueDays = days; }
    
    //get purchase token id
    public static  int getTokenId(String token)
    {
        // Returns the integer "id" field of a JSON string, or -1 when the text is not JSON, lacks
        // "id" or holds a value that is not an int.
        try {
            JSONObject jsonObject = new JSONObject(token);
            if (jsonObject.has("id"))
                return jsonObject.getInt("id");
        }catch (JSONException ex) {
        }
        return  -1;
    }
    
    //get GADID IDFA
    public static   String getAdId()
    {
        // Falls back to FGHelper's UUID only when the IDFA is null or empty.
        String guid =  FGHelper.getIDFA();

        if(!TextUtils.isEmpty(guid))
            return  guid;

        return  FGHelper.getUUID();
    }
    
    //get app activate time
    public static long getAppActivateTime() {
        // The stored value is a double written by onAppOpen; before it exists the current time is
        // returned, so day counts read as zero.
        long activateTime = (long) UserPrefs.getDoubleForKey(kAppActivateTime, 0);
        return activateTime <= 0 ?  System.currentTimeMillis() : activateTime;
    }
    //get app opens days depand activeTime and currentDate
    public static int getAppOpenDays() {
        // Whole elapsed days since activation, rounded down: 36 hours after activation gives 1. A
        // clock set before activation yields 0 instead of a negative count.
        long current_time = System.currentTimeMillis();
        long activate_time = getAppActivateTime();
        if (current_time < activate_time) {
            return 0;
        }

        return (int) ((current_time - activate_time) / 86400000L);     // milliseconds per day
    }

    private static final String kAppTotalDays = "app_total_days";
    private static final String kAppLastOpenTime = "app_last_open_time";

    /**
     * Counts distinct days the app was used. Each call stores now as the last open time, so only
     * the first call after crossing a day boundary increments; later calls that day find
     * lastOpenDays equal to current_day. Example: last open on day 1, now day 3, total 2 becomes
     * 3. With no stored last open time, the default is now and the total starts at 1.
     */
    public static int getAppTotalDays() {
        int current_day = getAppOpenDays();
        long activate_time = getAppActivateTime();
        long lastOpenTime = UserPrefs.getLongForKey(kAppLastOpenTime, System.currentTimeMillis());
        int lastOpenDays = (int) ((lastOpenTime - activate_time) / 86400000L);
        int totalDays = UserPrefs.getIntegerForKey(kAppTotalDays, 1);
        if(lastOpenDays < current_day){
           totalDays ++;
           UserPrefs.setIntegerForKey(kAppTotalDays, totalDays);
        }
        UserPrefs.setLongForKey(kAppLastOpenTime, System.currentTimeMillis());
        return totalDays;
    }

    //app日启动次数计数
    private static  final  String kAppOpens = "app_opens";
    /**
     * Reads the counter that onAppOpen increments once per call through addIntegerForKeyDaily.
     */
    public static int getAppOpenTimesDaily()
    {
        return  UserPrefs.getIntegerForKeyDaily(kAppOpens, 0);
    }

    //得到app启动的时间
    public static long getAppLaunchTime()
    {
        // Zero until onAppOpen has run.
        return app_launch_time;
    }

    private static final int nMaxCountingDays = 2;
    private static final String kAdCountingFormat = "day%d%s";
    /**
     * Threshold lists for sendEvent: each list must be ascending, because its last entry is taken
     * as the maximum count.
     */
    private static final int haArr[] = {1, 2, 3, 4, 5};         // High Ad
    private static final int fhaArr[] = {2, 3, 4, 5};           // FaceBook-High-Ad
    private static final int faArr[] = {1, 2, 3, 4, 5};         // FaceBook Ad
    /**
     * Per-day caps for sendContinuousEvent, indexed by open day minus one: day 1 allows 10 events,
     * day 2 allows 30.
     */
    private static final int cont_aArr[] = {10, 30};            // 连续广告NUM
    private static final int oaArr[] = {1};                     // Over Subscriptions

    public static final String kAllFsCount = "interstitial_all_count";          // 全屏、混合广告
    public static final String kHighFsCount = "interstitial_high_count";        // 全屏、混合广告
    public static final String kMiddleFsCount = "interstitial_middle_count";    // 全屏、混合广告
    public static final String kAllRvCount = "rewardedVideo_all_count";         // 视频广告
    public static final String kHighRvCount = "rewardedVideo_high_count";       // 视频广告
    public static final String kMiddleRvCount = "rewardedVideo_middle_count";   // 视频广告


    /**
     * The all_ lists fire lifetime events such as "ha1".."ha3" and "a1".."a6" with no day prefix.
     */
    private static final int all_haArr[] = {1, 2, 3};           // 前1~3
    private static final int all_faArr[] = {1, 2, 3};           // 前1~3
    private static final int all_aArr[] = {1, 2, 3, 4, 5, 6};   // 前1~6
    private static final int all_oaArr[] = {1, 2, 3};           // 前1~3

    /**
     * Counts 11, 13, 14 and similar are stored but fire nothing; for example the 12th impression
     * sends "na12".
     */
    private static final int newbie_all_aArr[] = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12, 15, 20, 25, 30};           // 前1~30

    /**
     * Bit flags combined into newbieFuncs; each feature owns one bit so features are tested with a
     * bitwise AND.
     */
    enum NewbieFunc {
        None(0),
        Ad_All(1),
        Ad_NewSta(1 << 1),      // 高低级广告
        Ad_Ltv(1 << 2),         // 广告LTV
        Ad_Top(1 << 3),         // TopX打点
        Ad_Multiples(1 << 4);   // MultiplesX
        private final long mValue;
        NewbieFunc(long value) {
            mValue = value;
        }
        public long getValue() {
            return mValue;
        }
        /**
         * Returns 1|2|4|8|16 = 31 whichever constant it is called on.
         */
        public long getAllType() { return Ad_All.getValue() | Ad_NewSta.getValue() | Ad_Ltv.getValue() | Ad_Top.getValue() | Ad_Multiples.getValue(); }
    }

    private static final String kNewbieFunc = "NewbieFunc";
    /**
     * True only in a process where onAppOpen found no activation time.
     */
    private static boolean firstOpen = false;
    /**
     * Number of activities currently started; the 0 to 1 transition marks a return to the
     * foreground.
     */
    private static int numStarted = 0;

    private static final String kTopRevenues = "top_revenues";
    private static final String kTopDays = "top_days";
    private static final String ltv_banner_price = "ltv_banner_price";

    /**
     * Sets the launch time, first-open state and feature mask, initialises the enabled helpers,
     * counts the daily open and arranges for onResume to run.
     */
    public static void onAppOpen() {
        Log.d(TAG, "StaVersion: 2.1.0");
        app_launch_time = System.currentTimeMillis();

        double activateTime = UserPrefs.getDoubleForKey(kAppActivateTime, 0);
        // A zero activation time means a new install: it gets every feature bit and the mask is
        // persisted.
        if(activateTime == 0) {         // 新用户:写入activateTime  newbieFuncs
            firstOpen = true;
            UserPrefs.setDoubleForKey(kAppActivateTime, app_launch_time);
            newbieFuncs = NewbieFunc.None.getAllType();
            UserPrefs.setLongForKey(kNewbieFunc, newbieFuncs);
        } else {
            firstOpen = false;
            newbieFuncs = UserPrefs.getLongForKey(kNewbieFunc, 0);
            // A stored mask of exactly 7 (Ad_All, Ad_NewSta, Ad_Ltv) is widened to 31 so Ad_Top
            // and Ad_Multiples are also switched on; any other stored mask is kept as it is.
            if(newbieFuncs == 7 && NewbieFunc.None.getAllType() == 31)        // 7 -> 31
                UserPrefs.setLongForKey(kNewbieFunc, newbieFuncs = NewbieFunc.None.getAllType());
        }

        // Helpers are initialised only for enabled features, before any resume or ad callback uses
        // them.
        if ((newbieFuncs & NewbieFunc.Ad_NewSta.getValue()) > 0)
            BuyAdCount.getInstance().init();
        if ((newbieFuncs & NewbieFunc.Ad_Top.getValue()) > 0)
            BuyTop.getInstance().init();
        if ((newbieFuncs & NewbieFunc.Ad_Multiples.getValue()) > 0)
            BuyMultiples.getInstance().init();

        UserPrefs.addIntegerForKeyDaily(kAppOpens, 1);

        // With no context, no resume check is scheduled here.
        Context context = Utils.getContext();
        if(context != null)
        {
            context = context.getApplicationContext();
            if(context instanceof Application)
            {
                Application application = (Application) context;
               // onResume runs only on the first started activity, so switching between activities
               // inside the app does not repeat the checks.
               application.registerActivityLifecycleCallbacks(new UnityActivityLifecycleCallbacks() {
                   @Override
                   public void onActivityStarted(Activity activity) {
                       ++numStarted;
                       if(numStarted == 1)
                       {
                           UnitySta.onResume(activity);
                       }
                   }

                   @Override
                   public void onActivityStopped(Activity activity) {
                       --numStarted;
                   }
               });
            }
            else
            {
                // Without an Application to register callbacks on, the checks run once
                // immediately.
                onResume(context);
            }

        }
    }

    public static void onResume(Context context) {
        // Refreshes the day switches first, then runs each enabled feature's event check with
        // current counts.
        if (newbieFuncs > 0) {
            checkDayX();
            // Install day is 1-based here: the install day itself passes 1.
            checkEventSwitch(getAppOpenDays() + 1, getAppTotalDays());

            if ((newbieFuncs & NewbieFunc.Ad_NewSta.getValue()) > 0)
                checkNewAdEvent(getHighAdCount(), getMiddleAdCount(), getFsAdCount());       // 新版高低级广告打点
            if ((newbieFuncs & NewbieFunc.Ad_Top.getValue()) > 0)
                checkTopEvent(getAppTotalDays());                  // TopX打点
            if ((newbieFuncs & NewbieFunc.Ad_Multiples.getValue()) > 0)
                checkMultiplesEvent();                                                      // MultiplesX打点
        }
    }

    private static final String kCountryCode = "countryCode";
    public static String getCountryCode() {
        return UserPrefs.getStringForKey(kCountryCode, "");
    }
    /**
     * Writes only when the code differs from the stored one.
     */
    public static void setCountryCode(String countryCode) {
        if(!countryCode.equals(getCountryCode()))
            UserPrefs.setStringForKey(kCountryCode, countryCode);

        // Top and multiples checks here both run only when the Ad_Top bit is set; StaDefine is
        // told the country is known before BuyTop reloads its data.
        if ((newbieFuncs & NewbieFunc.Ad_Top.getValue()) > 0) {     // TopX
            StaDefine.setCountryCodeSuccess(true);
            BuyTop.getInstance().deserialize();
            checkTopEvent(getAppTotalDays());

            checkMultiplesEvent();                                  // MultiplesX
        }
    }

    public static double getAdRevenue() {
        return UserPrefs.getDoubleForKey(kAdRevenue, 0);
    }

    /**
     * Reads a per-day bucket such as ad_revenue_0; days at or beyond getAdRevenueDays at the time
     * of the ad were never written and read 0.
     */
    public static double getAdRevenueOnDay(int timeInDays) {
        return UserPrefs.getDoubleForKey(String.format(Locale.US, kAdRevenueFormat, timeInDays), 0);
    }

    /**
     * Sums days 0 to timeInDays-1, so 2 adds ad_revenue_0 and ad_revenue_1; zero or a negative
     * count gives 0.
     */
    public static double getAdRevenuesToDay(int timeInDays) {
        double result = 0f;
        for(int i = 0; i < timeInDays; ++i) {
            result += getAdRevenueOnDay(i);
        }
        return result;
    }

    public static void onAdImpressionEvent(ADSupport.AdInfo info, String placement){
        // Records the last and currently playing full-screen ad as Crashlytics keys;
        // onAdDidDismiss clears playing_ad_id.
        if(info.isFullScreenAd()){
            Map<String, String> keys = new HashMap<>();
            keys.put("last_ad_type", info.getAdType());
            keys.put("last_ad_id", info.getTransactionId());
            keys.put("last_ad_network", info.getPlatform());
            keys.put("last_ad_network_placement", info.getNetworkPlacementId());
            keys.put("playing_ad_type", info.getAdType());
            keys.put("playing_ad_id", info.getTransactionId());
            keys.put("playing_ad_network", info.getPlatform());
            keys.put("playing_ad_network_placement", info.getNetworkPlacementId());
            UnityFirebase.setCrashlyticsCustomKeys(keys);
        }
        // Counting and event firing run only for full-screen ads; the listener is called for every
        // impression.
        if(info.isFullScreenAd()){
            UnitySta.onAdImpression(info);
        }
        if (sListener != null)
            sListener.onAdImpression(info, placement);
    }

    public static void onAdRewarded(ADSupport.AdInfo info, String placement){
        if (sListener != null)
            sListener.onAdRewarded(info, placement);
    }

    public static void onRevenuePaid(ADSupport.AdInfo info){
        // Stores revenue before the checks so checkMultiplesEvent reads a total that already
        // includes this ad.
        UnitySta.onAdRevenue(info);
        if (sListener != null)
            sListener.onRevenuePaid(info);

        // Day switches are refreshed before the Top and Multiples checks run.
        checkEventSwitch(getAppOpenDays() + 1, getAppTotalDays());
        if ((newbieFuncs & NewbieFunc.Ad_Top.getValue()) > 0) {          // TopX打点
            // The price is scaled by 1/1000, so a price of 2.5 adds 0.0025; this Top total is kept
            // whether or not ad revenue is enabled.
            addAdRevenues(getAppTotalDays(), info.getPrice() * 1e-3);
            checkTopEvent(getAppTotalDays());
        }
        if ((newbieFuncs & NewbieFunc.Ad_Multiples.getValue()) > 0) {    // MultiplesX打点
            checkMultiplesEvent();
        }
    }

    public static void onAdDidClick(ADSupport.AdInfo info, String placement){
        if (sListener != null)
            sListener.onAdDidClick(info, placement);
    }

    /**
     * Only the playing key is cleared; the last_ad keys stay until the next full-screen
     * impression.
     */
    public static void onAdDidDismiss(ADSupport.AdInfo info, String placement){
        if(info.isFullScreenAd()){
            UnityFirebase.setCrashlyticsCustomKey("playing_ad_id", "");
        }
        if (sListener != null)
            sListener.onAdDidDismiss(info,placement);
    }

    public static void onIapStartPurchase(String productId, IUnitySkuDetails skuDetails) {
        if (sListener != null)
            sListener.onIapStartPurchase(productId, skuDetails);
    }

    public static void onIapPurchaseEvent(IUnityPurchase unityPurchase, IUnitySkuDetails skuDetails) {
        if (sListener != null)
            sListener.onIapPurchased(unityPurchase, skuDetails);
    }

    public static void onIabPurchaseFailed(String productId, IUnitySkuDetails skuDetails, String errorMsg) {
        if (sListener != null)
            sListener.onIabPurchaseFailed(productId, skuDetails, errorMsg);
    }

    private static void onAdRevenue(ADSupport.AdInfo info){
        if(!isAdRevenueEnabled())
            return;

        // Same 1/1000 scaling as in onRevenuePaid.
        double revenue = info.getPrice() * 1e-3;
        UserPrefs.setDoubleForKey(kAdRevenue,UserPrefs.getDoubleForKey(kAdRevenue, 0) + revenue);
        int time_in_days = getAppOpenDays();
        // Per-day buckets exist only for early install days; the lifetime total above is always
        // increased.
        if (time_in_days < getAdRevenueDays()) {
            String key = String.format(Locale.US, kAdRevenueFormat, time_in_days);
            UserPrefs.setDoubleForKey(key ,UserPrefs.getDoubleForKey(key, 0) + revenue);
        }
    }

    /**
     * Fires lifetime counting events for interstitial and rewarded ads, then the newbie counts,
     * then the day-prefixed counts for the first two open days.
     */
    private static void onAdImpression(ADSupport.AdInfo info){
        if(info.isInterstitialAd() || info.isRewardedAd()){
            if (info.isHighGradeAd())
                sendEvent("ha", all_haArr);
            if (info.isFacebookAd())
                sendEvent("fa", all_faArr);
            if (info.getIsSubs())
                sendEvent("oa", all_oaArr);
            sendEvent("a", all_aArr);

            // Newbie counting adds the ad to the grade counters before checking thresholds, so the
            // check sees this impression.
            if (newbieFuncs > 0) {
                if ((newbieFuncs & NewbieFunc.Ad_All.getValue()) > 0)
                    sendEvent("na", newbie_all_aArr);   // new

                if ((newbieFuncs & NewbieFunc.Ad_NewSta.getValue()) > 0) {
                    addAdCount(info.getAdType(), info.getAdGrade());
                    checkEventSwitch(getAppOpenDays() + 1, getAppTotalDays());
                    checkNewAdEvent(getHighAdCount(), getMiddleAdCount(), getFsAdCount());       // 新版高低级广告打点
                }
            }
        }

        // old
        int open_days = getAppOpenDays() + 1;
        // Day-prefixed keys come from kAdCountingFormat: day 1 and "ha" give "day1ha", which
        // sendEvent extends to "day1ha1".
        if(open_days <= nMaxCountingDays) {
            if(info.isInterstitialAd() || info.isRewardedAd()) {
                if(info.isHighGradeAd())
                    sendEvent(String.format(Locale.US, kAdCountingFormat, open_days, "ha"), haArr);
                if(info.isFacebookAd() && info.isHighGradeAd())
                    sendEvent(String.format(Locale.US, kAdCountingFormat, open_days, "fha"), fhaArr);
                if(info.isFacebookAd())
                    sendEvent(String.format(Locale.US, kAdCountingFormat, open_days, "fa"), faArr);
                if(info.getIsSubs())
                    sendEvent(String.format(Locale.US, kAdCountingFormat, open_days, "oa"), oaArr);

                // open_days is at least 1, so the cont_aArr index starts at 0.
                if(open_days <= cont_aArr.length)
                    sendContinuousEvent(String.format(Locale.US, kAdCountingFormat, open_days, "a"), cont_aArr[open_days - 1]);
            }
        }
    }

    // 发送打点事件 A-F打点
    public static void sendEvent(String key, int numArr[]) {
        // Increments the stored count and fires key+count when the count is in numArr. Example
        // with {1, 2, 3}: the third call sends "ha3"; the fourth computes 4, exceeds 3 and returns
        // without saving, so the count stays 3.
        int value = UserPrefs.getIntegerForKey(key, 0) + 1;
        if(value > numArr[numArr.length-1]) return;

        UserPrefs.setIntegerForKey(key, value);
        for(int i = 0; i < numArr.length; ++i) {
            if(numArr[i] == value) {
                key = String.format(Locale.US, "%s%d", key, value);
                sendEvent(key);
                return;
            }
        }
    }

    /**
     * Unlike sendEvent, every count up to maxValue fires: "day1a" with max 10 sends day1a1 through
     * day1a10.
     */
    public static void sendContinuousEvent(String key, int maxValue) {
        int value = UserPrefs.getIntegerForKey(key, 0) + 1;
        if(value > maxValue) return;

        UserPrefs.setIntegerForKey(key, value);
        key = String.format(Locale.US, "%s%d", key, value);
        sendEvent(key);
    }

    private static void sendEvent(String token) {
        // Empty tokens are dropped; Firebase and Facebook are always logged before the Adjust
        // lookup.
        if (!TextUtils.isEmpty(token)) {
            UnityFirebase.logEvent(token, null);
            UnityFB.logEvent(token, null);

            String metaDataKey = String.format(Locale.US, "com.melteno.adjust.event.%s", token);
            // The Adjust event token comes from manifest metadata named
            // com.melteno.adjust.event.<token>. Without it, the event still goes to Firebase and
            // Facebook but not to Adjust, and the event listener is not notified.
            String adjustToken = DGAdUtils.getMetaData(Utils.getContext(), metaDataKey);
            if (TextUtils.isEmpty(adjustToken)) {
                // The missing-token log and toast appear only with the DEBUG test switch on.
                if (DDJni.isTestOn("DEBUG")) {
                    Log.e(TAG, String.format(Locale.US, "send %s without token %s", token, metaDataKey));
                    DGAdUtils.toast("未配置:" + metaDataKey);
                }
            } else {
                UnityAdjust.adjustTrackEvent(adjustToken);
                if(getEventListener() != null)
                    getEventListener().onEventDidSend(token);
                if (DDJni.isTestOn("DEBUG"))
                    Log.d(TAG, String.format(Locale.US, "send %s with token %s", token, adjustToken));
            }
        }
    }

    /**
     * Sum of interstitial and rewarded counts of every grade.
     */
    public static int getAllAdCount() {
        return  UserPrefs.getIntegerForKey(kAllFsCount,0) + UserPrefs.getIntegerForKey(kAllRvCount, 0);
    }
    /**
     * High counts only High-grade ads, while the middle counters also include High ones.
     */
    public static int getHighAdCount() {
        return  UserPrefs.getIntegerForKey(kHighFsCount,0) + UserPrefs.getIntegerForKey(kHighRvCount, 0);
    }
    public static int getMiddleAdCount() {
        return  UserPrefs.getIntegerForKey(kMiddleFsCount,0) + UserPrefs.getIntegerForKey(kMiddleRvCount, 0);
    }
    // 广告刷新数
    public static int getFsAdCount() {
        return  UserPrefs.getIntegerForKey(kAllFsCount,0) ;
    }

    private static final Random random = new Random();
    /**
     * Adds one to the all, high and middle counters for the ad's type. A High ad also increments
     * Middle, so middle means Middle or higher: one High interstitial plus one Middle rewarded
     * gives high 1, middle 2, full-screen 1. Low ads only raise the all counters; other ad types
     * change nothing.
     */
    private static void addAdCount(String adType, DGAdCacheGroupGrade adGrade) {
        // 测试数据
        if (DDJni.isTestOn("")) {
            // With the test switch on, the real grade is replaced by a random one: rewardedvideo
            // gets 0-49 High, else Middle; fullscreen gets 0-33 High, 34-66 Middle, 67-99 Low.
            int randomInt = random.nextInt(100);
            if (Objects.equals(adType, "rewardedvideo")) {
                adGrade = randomInt < 50 ? DGAdCacheGroupGrade.High : DGAdCacheGroupGrade.Middle;
            } else if (Objects.equals(adType, "fullscreen")) {
                if (randomInt <= 33)
                    adGrade = DGAdCacheGroupGrade.High;
                else if (randomInt <= 66)
                    adGrade = DGAdCacheGroupGrade.Middle;
                else if (randomInt <= 99)
                    adGrade = DGAdCacheGroupGrade.Low;
            }
            if (adGrade == DGAdCacheGroupGrade.High)
                Log.w("NewAdEvent", "广告类型：" + adType + " High");
            if (adGrade == DGAdCacheGroupGrade.Middle)
                Log.w("NewAdEvent", "广告类型：" + adType + " Middle");
            if (adGrade == DGAdCacheGroupGrade.Low)
                Log.w("NewAdEvent", "广告类型：" + adType + " Low");
        }

        // Types are matched against the strings from DGAdConfig.adTypeToString, not the test
        // strings above.
        if (Objects.equals(adType, DGAdConfig.adTypeToString(DGAdType.Interstitial))) {
            UserPrefs.setIntegerForKey(kAllFsCount, UserPrefs.getIntegerForKey(kAllFsCount, 0) + 1);

            if (adGrade == DGAdCacheGroupGrade.High) {
                UserPrefs.setIntegerForKey(kHighFsCount, UserPrefs.getIntegerForKey(kHighFsCount, 0) + 1);
                UserPrefs.setIntegerForKey(kMiddleFsCount, UserPrefs.getIntegerForKey(kMiddleFsCount, 0) + 1);
            } else if (adGrade == DGAdCacheGroupGrade.Middle)
                UserPrefs.setIntegerForKey(kMiddleFsCount, UserPrefs.getIntegerForKey(kMiddleFsCount, 0) + 1);
        } else if (Objects.equals(adType, DGAdConfig.adTypeToString(DGAdType.RewardedVideo))) {
            UserPrefs.setIntegerForKey(kAllRvCount, UserPrefs.getIntegerForKey(kAllRvCount, 0) + 1);

            if (adGrade == DGAdCacheGroupGrade.High) {
                UserPrefs.setIntegerForKey(kHighRvCount, UserPrefs.getIntegerForKey(kHighRvCount, 0) + 1);
                UserPrefs.setIntegerForKey(kMiddleRvCount, UserPrefs.getIntegerForKey(kMiddleRvCount, 0) + 1);
            } else if (adGrade == DGAdCacheGroupGrade.Middle)
                UserPrefs.setIntegerForKey(kMiddleRvCount, UserPrefs.getIntegerForKey(kMiddleRvCount, 0) + 1);
        }
    }

    // TopX打点
    public static void addAdRevenues(int day, double revenue) {
        // Only days up to the last entry of BuyTop.staTop are tracked. checkDayX runs before this
        // ad is added, so a day-change event it sends carries the total up to the previous ad.
        if(day <= BuyTop.staTop[BuyTop.staTop.length - 1]) {
            UnityFirebase.logRevenueEvent(String.format(Locale.US, "day%d_revenue", day), revenue, "USD");

            checkDayX();
            UserPrefs.setDoubleForKey(kTopRevenues, UserPrefs.getDoubleForKey(kTopRevenues, 0) + revenue);
        }

        // The week1_revenue event is logged per ad while StaDefine reports event A on, independent
        // of the day bound above.
        if(StaDefine.isEventAOn()) {                         // TopX
            UnityFirebase.logRevenueEvent("week1_revenue", revenue, "USD");
            if (DDJni.isTestOn(""))
                Log.w("TopRevenueEvent", "ad revenue: " + revenue);
        }
    }

    /**
     * Logs the day counts in test mode and hands them to StaDefine, which the later checks rely
     * on.
     */
    public static void checkEventSwitch(int installDay, int totalDays) {
        if (DDJni.isTestOn(""))
            Log.w("NewAdEvent", "安装天数: " + installDay + " 累计天数：" + totalDays);

        StaDefine.updateEventSwitch(installDay, totalDays);
    }

    // TopX 天数变化购买检查
    public static void checkDayX() {
        // kTopDays holds the last total day seen; when it differs and some Top revenue exists, the
        // cumulative total is logged under the new day, e.g. day3_revenue. The stored day is
        // updated only when revenue is positive.
        int day = UserPrefs.getIntegerForKey(kTopDays, 0);
        double revenue = UserPrefs.getDoubleForKey(kTopRevenues, 0);
        if(day != getAppTotalDays() && revenue > 0) {
            day = getAppTotalDays();
            if(((newbieFuncs & NewbieFunc.Ad_Top.getValue()) > 0) && day <= BuyTop.staTop[BuyTop.staTop.length - 1]) {
                if (DDJni.isTestOn(""))
                    Log.w("TopRevenueEvent", String.format(Locale.US, "day%d revenues: %f", day, revenue));

                UnityFirebase.logRevenueEvent(String.format(Locale.US, "day%d_revenue", day), revenue, "USD");
            }
            // Stored even when Ad_Top is off or the day is past the bound, so the same day never
            // logs twice.
            UserPrefs.setIntegerForKey(kTopDays, day);
        }
    }

    // NewAdEvent
    public static void checkNewAdEvent(int highAd, int middleAd, int fsAd) {
        if (DDJni.isTestOn(""))
            Log.w("NewAdEvent", "高级广告：" + highAd + " 中级广告：" + middleAd + " 插屏广告/混合广告：" + fsAd);

        // Checks the counts first, then lets BuyAdCount save its state.
        BuyAdCount.getInstance().checkEvent(highAd, middleAd, fsAd);
        BuyAdCount.getInstance().updateNewAdEventData();     // update
    }

    /**
     * Skips BuyTop entirely while no Top revenue has been stored.
     */
    public static void checkTopEvent(int day) {
        double revenue = UserPrefs.getDoubleForKey(kTopRevenues, 0);
        if(revenue != 0) {
            BuyTop.getInstance().checkEvent(day, revenue);
            BuyTop.getInstance().updateTopList();
        }
    }

    public static void checkMultiplesEvent() {
        double revenue = getAdRevenue();       // 更新收入
        // Returns when ad revenue is disabled or nothing has been earned yet, since the lifetime
        // total is then zero.
        if(revenue <= 0) return;
        if (DDJni.isTestOn(""))
            Log.d("BuyMultiples", "totalRevenues: " + revenue);

        BuyMultiples.getInstance().checkEvent(revenue);
        BuyMultiples.getInstance().updateMultiplesList();
    }

    /**
     * Callbacks forwarded from the matching on* methods after statistics are updated.
     */
    public interface Listener {
        void onAdImpression(ADSupport.AdInfo info, String placement);
        void onAdRewarded(ADSupport.AdInfo info, String placement);
        void onRevenuePaid(ADSupport.AdInfo info);
        void onAdDidClick(ADSupport.AdInfo info, String placement);
        void onAdDidDismiss(ADSupport.AdInfo info, String placement);
        void onIapStartPurchase(String productId, IUnitySkuDetails skuDetails);
        void onIapPurchased(IUnityPurchase unityPurchase, IUnitySkuDetails skuDetails);
        void onIabPurchaseFailed(String productId, IUnitySkuDetails skuDetails, String errorMsg);
    }

    public static void setEventListener(EventListener listener) {
        UnitySta.sEventListener = listener;
    }

    public static EventListener getEventListener() {
        return UnitySta.sEventListener;
    }

    /**
     * onEventDidSend is called by sendEvent only when an Adjust token was found and the event
     * tracked.
     */
    public interface EventListener {
        void onEventDidSend(String token);
        void onEventSendDidFail(String token, String errorMsg);
    }

    /**
     * False before onAppOpen has run and on every launch after the first.
     */
    public static boolean isFirstOpen() {
        return firstOpen;
    }
}
