/*
 * Bridges game and ad events into two optional analytics backends, ToolKit and GlobalTrack, and
 * forwards the events they produce to Firebase, Facebook and Adjust. init must run once with the
 * application before anything else; it records which backends were started. Each public on… hook
 * returns early until then and feeds only the enabled backends. Each backend gets a listener that
 * receives its computed events and fans them out per platform. Sampling, Adjust token lookup and
 * the optional test log copy all happen inside those listeners.
 */
package com.ixnotia.android;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.dralerix.melteno.template.DDJni;
import com.dralerix.melteno.template.UnityFB;
import com.dralerix.melteno.template.UnityFirebase;
import com.dralerix.melteno.template.Utils;
import com.lanvavo.diguogameshow.AppConfig;
import com.melteno.common.global.model.config.GlobalTrackConfig;
import com.melteno.common.model.config.ToolKitConfig;
import com.melteno.common.model.event.Event;
import com.melteno.common.model.event.EventListener;
import com.melteno.common.model.statistics.AdLevel;
import com.melteno.common.model.statistics.AdType;
import com.melteno.common.global.model.statistics.StatisticsData;
import com.melteno.data.taichi.datastore.model.TaichiEventItem;
import com.melteno.domain.globaltrack.GlobalTrack;
import com.melteno.domain.globaltrack.listener.TaichiEventListener;
import com.melteno.domain.sdk.ToolKit;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.type.DGAdCacheGroupGrade;
import com.google.gson.Gson;
import com.tinypiece.android.common.support.ADSupport;
import com.zenbevio.melteno.UnityAdjust;
import com.zenbevio.melteno.UnitySta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class ToolKitHelper {

    /**
     * Set before the backends start and never reset, so any later init call returns immediately
     * whatever its flags.
     */
    private static Boolean sInitialized = false;
    public static boolean isInitialized() {
        return sInitialized;
    }

    private static Context mContext;
    private static List<String> sLogEvents = null;
    private static String TAG = "ToolKit";
    /**
     * These flags record which backends init started; the hooks check them so that calls into a
     * backend that was never initialized are skipped.
     */
    private static Boolean supportDataTrack4 = false;
    private static Boolean supportGlobalTrack = false;

    public static void init(Application context, String appToken,Boolean initGbTrack4,Boolean initGlobalTrack){
        if (isInitialized()) return;
        sInitialized = true;

        // The application context is kept for the later metadata lookups in adjustDataTrack.
        mContext = context.getApplicationContext();
        if(initGbTrack4){
            initDataTrack4(context, appToken);
            supportDataTrack4 = true;
        }

        if(initGlobalTrack){
            initGlobalTrackHub(context,appToken);
            supportGlobalTrack = true;
            UnityFirebase.setCrashlyticsCustomKey("sdk_GlobalTrackHub_version", GlobalTrack.INSTANCE.getVersion());
            if(DDJni.isTestOn("")){
                Log.d(TAG,"GlobalTrackHub version:" + GlobalTrack.INSTANCE.getVersion());
            }
        }
    }

    private static void initDataTrack4(Application context, String appToken){
        // Both backends take the value of UnitySta.getAppActivateTime as their first-init time.
        long firstInitTime = UnitySta.getAppActivateTime();
        ToolKitConfig config = new ToolKitConfig(appToken,DDJni.isTestOn(""),firstInitTime);
        ToolKit.INSTANCE.init(context,config);
        setDataTrackListener();
    }

    private static void initGlobalTrackHub(Application context, String appToken){
        long firstInitTime = UnitySta.getAppActivateTime();
        GlobalTrackConfig config = new GlobalTrackConfig(appToken,DDJni.isTestOn(""),true);
        GlobalTrack.INSTANCE.init(context, config, firstInitTime);
        setGlobalTrackListener();
    }

    private static void setGlobalTrackListener(){
        // GlobalTrack items carry their own value and platform list, unlike ToolKit events.
        GlobalTrack.INSTANCE.setTaichiEventListener(new TaichiEventListener() {
            @Override
            public void onSuccess(List<TaichiEventItem> taichiEventItemList) {
                if(DDJni.isTestOn("")){
                    Log.d("GlobalTrack", "taichi event :" + taichiEventItemList.toString());
                    Log.d("GlobalTrack", "taichi event :" + taichiEventItemList.size());
                }

                // For each item the Adjust token is sent first, then the value is reported as a
                // USD amount to the platforms the item lists.
                for (int i = 0; i < taichiEventItemList.size(); i++) {
                    TaichiEventItem taichiEventItem = taichiEventItemList.get(i);

                    adjustGlobalTrack(taichiEventItem);

                    Bundle params = new Bundle();
                    params.putString("currency", "USD");
                    params.putDouble("value", taichiEventItem.getValue());

                    List<String> platformSet = taichiEventItem.getPlatform();
                    // A null or empty platform list sends to Firebase only. Otherwise "firebase"
                    // and "facebook" in the list each trigger their own send, and Facebook gets
                    // the name without the value bundle.
                    if (platformSet == null) {
                        //兼容firebase
                        firebaseTrack(taichiEventItem.getEvent_name(), params);
                    } else {
                        if (platformSet.contains("firebase") || platformSet.isEmpty()) {
                            firebaseTrack(taichiEventItem.getEvent_name(), params);
                        }

                        if (platformSet.contains("facebook")) {
                            facebookTrack(taichiEventItem.getEvent_name());
                        }
                    }
                }
            }

            @Override
            public void onError(Throwable throwable) {
                if(DDJni.isTestOn("")){
                    Log.e("FirebaseEvent", "onError：" + throwable.toString());
                }
            }
        });
    }

    private static void setDataTrackListener(){
        ToolKit.INSTANCE.setEventListener(new EventListener() {
            @Override
            public void onSuccess(List<Event> eventList, StatisticsData data) {
                if(DDJni.isTestOn("")){
                    Log.d(TAG, "event size:" + eventList.size());
                    Log.d(TAG, "event list:" + eventList.toString());
                    Log.d(TAG, "event statisticsData:" + data.toString());
                }

                // The statistics bundle is built once per callback, and only when a test log list
                // is configured; while it stays null, logTrack skips its send.
                Bundle logBundle = null;
                if (!getLogEvents().isEmpty()) {
                    logBundle = data.toBundle();
                }
                for (int i = 0; i < eventList.size(); i++) {
                    Event eventItem = eventList.get(i);
                    String eventName = eventItem.getName();

                    if (TextUtils.isEmpty(eventName)) continue;

                    String platform = eventItem.getPlatform();
                    // nextInt(100) yields 0..99 and the event is sent when getReportRatio exceeds
                    // it. A ratio of 30 sends on 30 of 100 outcomes, 100 always sends and 0 never
                    // does.
                    int randomValue = new Random().nextInt(100);
                    //是否到达成率
                    if (eventItem.getReportRatio() > randomValue) {
                        if(DDJni.isTestOn("")){
                            Log.d(TAG, "will send event:" + eventName + " randomRate:" + randomValue);
                        }

                        adjustDataTrack(data, eventItem);

                        // platform is a single string checked by substring, so a value naming both
                        // platforms sends to both. Unlike the global listener, no bundle is
                        // attached here.
                        if (platform.contains("firebase")) {
                            firebaseTrack(eventName, null);
                        }

                        if (platform.contains("facebook")) {
                            facebookTrack(eventName);
                        }

                        // The test log copy is subject to the same sampling as the real sends.
                        logTrack(logBundle, eventName);
                    } else {
                        if(DDJni.isTestOn("")){
                            Log.d(TAG, "event:" + eventName + " not send cause the probability");
                        }
                    }
                }
            }

            @Override
            public void onError(Throwable throwable) {
                if(DDJni.isTestOn("")){
                    Log.i(TAG, "onError：" + throwable.toString());
                }
            }
        });
    }

    /**
     * Sends a copy named "test_log_" plus the event name, with the full statistics bundle, only
     * for names in the configured list.
     */
    private static void logTrack(Bundle logBundle, String eventName) {
        if (logBundle != null && getLogEvents().contains(eventName)) {
            String logEventName = "test_log_" + eventName;
            UnityFirebase.logEvent(logEventName, logBundle);
            if(DDJni.isTestOn("")){
                Log.d(TAG, "send events log: eventName:" + logEventName + " eventParams:" + logBundle.toString());
            }
        }
    }

    private static void facebookTrack(String eventName) {
        if(DDJni.isTestOn("")){
            Log.d(TAG, "send events to facebook:" + eventName);
        }
        UnityFB.logEvent(eventName, null);
    }

    private static void firebaseTrack(String eventName, Bundle params) {
        if(DDJni.isTestOn("")) {
            Log.d(TAG, "send events to firebase:" + eventName);
        }
        UnityFirebase.logEvent(eventName, params);
    }


    private static void adjustDataTrack(StatisticsData data, Event eventItem) {
        try {
            String event_token = eventItem.getAdjust();
            // A manifest meta-data entry keyed by "com.melteno.adjust.event." plus the event name
            // overrides the token carried by the event, when that entry is not empty.
            String adjustEventToken = DGAdUtils.getMetaData(mContext, "com.melteno.adjust.event." + eventItem.getName());
            if (!TextUtils.isEmpty(adjustEventToken)) {
                if(DDJni.isTestOn("")) {
                    Log.d(TAG, "send events to adjust with the token:" + adjustEventToken);
                }
                event_token = adjustEventToken;
            }

            if (!TextUtils.isEmpty(event_token)) {
                if(DDJni.isTestOn("")) {
                    Log.d(TAG, "send events to adjust with the token:" + event_token);
                }
                if(eventItem.getNeedReportState()){
                    if(DDJni.isTestOn("")) {
                        Log.d(TAG, "this is a event need report state:" + event_token);
                    }
                    // The state dictionary is serialized with Gson and attached as the
                    // pz_stats_dict session callback parameter for this one trackEvent only.
                    // Removing it right after keeps it off later Adjust events.
                    HashMap<String,Integer> dict = data.getStateDict();
                    Gson gson = new Gson();
                    String dictJson = gson.toJson(dict);
                    if(DDJni.isTestOn("")) {
                        Log.d(TAG, "key: pz_stats_dict state dict:" + dictJson);
                    }
                    String key = "pz_stats_dict";
                    UnityAdjust.addSessionCallbackParameter(key,dictJson);
                    UnityAdjust.adjustTrackEvent(event_token);
                    UnityAdjust.removeSessionCallbackParameter(key);
                }else{
                    UnityAdjust.adjustTrackEvent(event_token);
                }
            }
        } catch (Exception e) {
            // Any failure is printed and swallowed, so the Firebase and Facebook sends for this
            // event still run afterwards.
            e.printStackTrace();
        }
    }

    private static void adjustGlobalTrack(TaichiEventItem taichiEventItem) {
        try {
            String event_token = taichiEventItem.getAdjust_token();
            if (!TextUtils.isEmpty(event_token)) {
                // Global items use only the token they carry, with no metadata override and no
                // state dictionary, unlike adjustDataTrack.
                if(DDJni.isTestOn("")) {
                    Log.d(TAG, "send taichi events to adjust with the token:" + event_token);
                }
                UnityAdjust.adjustTrackEvent(event_token);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void onAdRevenue(ADSupport.AdInfo ad) {
        if (!isInitialized()) return;

        if(supportDataTrack4) {
            // The price is divided by 1000 before either backend receives it, e.g. a price of 2.5
            // is recorded as 0.0025.
            ToolKit.INSTANCE.getStatisticsCore().updateRevenue(ad.getPrice()/1000.0);

            // Revenue above is updated for every ad, but only full-screen ads count as viewed, and
            // only when both type and grade map to a known value.
            if(ad.isFullScreenAd()){
                AdType adType = getAdType(ad.getAdType());
                AdLevel adLevel = getAdLevel(ad.getAdGrade());
                if (adType != null && adLevel != null) {
                    ToolKit.INSTANCE.getStatisticsCore().recordAdViewed(adType,adLevel);
                }
            }
        }

        if(supportGlobalTrack){
            GlobalTrack.INSTANCE.getTaichiCore().updateRevenue(ad.getPrice()/1000.0);
        }
    }

    public static void onAdDidClick(ADSupport.AdInfo ad) {
        if (!isInitialized()) return;

        // Clicks are recorded only in ToolKit, and only for full-screen ads with a mapped type and
        // grade; GlobalTrack receives no click data.
        if(ad.isFullScreenAd() && supportDataTrack4) {
            AdType adType = getAdType(ad.getAdType());
            AdLevel adLevel = getAdLevel(ad.getAdGrade());
            if (adType != null && adLevel != null) {
                ToolKit.INSTANCE.getStatisticsCore().recordAdClicked(adType,adLevel);
            }
        }
    }

    public static void onGameLevelDidChange(int newLevel) {
        if (!isInitialized()) return;
        if(supportDataTrack4) {
            // The game level goes in as the victory count, and the user level below as the player
            // level; both are ToolKit only.
            ToolKit.INSTANCE.getStatisticsCore().setVictoryCount(newLevel);
        }
    }

    public static void onUserLevelDidChange(int newLevel) {
        if (!isInitialized()) return;
        if(supportDataTrack4) {
            ToolKit.INSTANCE.getStatisticsCore().setPlayerLevel(newLevel);
        }
    }

    /**
     * Matches the type name exactly and case-sensitively, so "fullscreen" becomes INTERSTITIAL. An
     * empty, null or other name gives null, which makes callers skip recording.
     */
    private static AdType getAdType(String name) {
        if (TextUtils.isEmpty(name)) return null;

        if (name.equals("banner"))            return AdType.BANNER;
        else if (name.equals("fullscreen"))   return AdType.INTERSTITIAL;
        else if (name.equals("rewardedvideo"))return AdType.REWARDED;
        else return null;
    }

    /**
     * Any grade other than High, Middle or Low, including null, gives null, which also makes
     * callers skip recording.
     */
    private static AdLevel getAdLevel(DGAdCacheGroupGrade adGrade){
        if(DGAdCacheGroupGrade.High == adGrade) return AdLevel.HIGH;
        else if(DGAdCacheGroupGrade.Middle == adGrade) return AdLevel.MEDIUM;
        else if(DGAdCacheGroupGrade.Low == adGrade) return AdLevel.LOW;
        else return null;
    }

    /**
     * Reads the comma-separated test_log_event setting once and caches it, e.g. "a,b" gives [a,
     * b]. Items are not trimmed, and an empty setting caches an empty list, so the setting is
     * never read again.
     */
    private static List<String> getLogEvents() {
        if (sLogEvents == null) {
            String logEvent = AppConfig.getGameFunctionSetting(Utils.getContext(), "test_log_event", "");
            if (!TextUtils.isEmpty(logEvent)) {
                sLogEvents = Arrays.asList(logEvent.split(","));
            }
            if (sLogEvents == null) {
                sLogEvents = new ArrayList<>();
            }
        }
        return sLogEvents;
    }
}
