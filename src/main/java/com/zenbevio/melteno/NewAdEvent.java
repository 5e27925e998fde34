/*
 * Tracks per-day ad-view thresholds for three events and reports each reached threshold as an
 * analytics event. initFromJson loads threshold lists into the three DayXAd arrays, and
 * updateEventSwitch turns events on or off from the open-day and total-day counts. checkEvent then
 * walks each enabled event's days up to appTotalDays and compares every list with the matching
 * daily average. Each reached threshold goes to Firebase, and to Adjust when a token exists, and
 * is then removed. updateJson serializes what remains in the same shape initFromJson reads and
 * clears the flag returned by isUpdated.
 */
package com.zenbevio.melteno;

import android.text.TextUtils;
import android.util.Log;

import com.dralerix.melteno.template.DDJni;
import com.dralerix.melteno.template.UnityFirebase;
import com.dralerix.melteno.template.Utils;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewAdEvent {
    /**
     * A and B are compared with appOpenDays, C with appTotalDays, in updateEventSwitch.
     */
    public static final int EVENT_A_DURATION = 7;
    public static final int EVENT_B_DURATION = 14;
    public static final int EVENT_C_DURATION = 7;
    /**
     * Index i of each day array matches slot i of the event's DayXAd array and the JSON key "day"
     * plus the value.
     */
    public static final int[] staDaysA = {1,2,3,4,5};
    public static final int[] staDaysB = {1,2,3,4,5};
    public static final int[] staDaysC = {1,2};
    public static final String EVENT_NAME_PASSWORD = "1";

    private static NewAdEvent instance;
    /**
     * Both default to 1, so before updateEventSwitch runs only the day-1 entries are checked.
     */
    private static int appOpenDays = 1;
    private static int appTotalDays = 1;

    /**
     * Set by sendEvent whenever an event fires and cleared by updateJson, so it marks thresholds
     * removed since the last serialization.
     */
    private boolean hasUpdate = false;
    /**
     * All events start enabled until updateEventSwitch is called.
     */
    private boolean isEventAOn = true;
    private boolean isEventBOn = true;
    private boolean isEventCOn = true;
    /**
     * Slots stay null until initFromJson receives that event's object; updateDayAds and
     * dayXAdToJson skip null slots.
     */
    private DayXAd[] eventADaysAds = new DayXAd[staDaysA.length];
    private DayXAd[] eventBDaysAds = new DayXAd[staDaysB.length];
    private DayXAd[] eventCDaysAds = new DayXAd[staDaysC.length];

    private NewAdEvent() {}

    public static NewAdEvent getInstance(){
        if(instance == null){
            instance = new NewAdEvent();
        }
        return instance;
    }

    /**
     * A missing "event_A", "event_B" or "event_C" object leaves that event's array as it was.
     */
    public void initFromJson(JSONObject json){
        if (json == null){
            return;
        }
        JSONObject eventA = json.optJSONObject("event_A");
        JSONObject eventB = json.optJSONObject("event_B");
        JSONObject eventC = json.optJSONObject("event_C");
        jsonToDayXAd(eventA, EventType.A, staDaysA);
        jsonToDayXAd(eventB, EventType.B, staDaysB);
        jsonToDayXAd(eventC, EventType.C, staDaysC);
    }

    /**
     * Example: openDays 10 and totalDays 3 turn A off (10 > 7) and leave B (10 <= 14) and C (3 <=
     * 7) on.
     */
    public void updateEventSwitch(int openDays, int totalDays){
        appOpenDays = openDays;
        appTotalDays = totalDays;
        this.isEventAOn = appOpenDays <= EVENT_A_DURATION;
        this.isEventBOn = appOpenDays <= EVENT_B_DURATION;
        this.isEventCOn = appTotalDays <= EVENT_C_DURATION;
    }

    public JSONObject updateJson(){
        JSONObject updateJson = new JSONObject();
        try {
            updateJson.put("event_A", eventToJson(EventType.A));
            updateJson.put("event_B", eventToJson(EventType.B));
            updateJson.put("event_C", eventToJson(EventType.C));
        }catch (JSONException e){
            if(DDJni.isTestOn("")) {
                e.printStackTrace();
            } else {
                DGAdLog.e("updateJson fail");
            }
        }
        // Reached even when a put failed, because the catch only logs.
        hasUpdate = false;
        return updateJson;
    }

    /**
     * Each threshold fires once per load, because resetData removes it from the stored list after
     * sending.
     */
    public void checkEvent(int hadAvgDaily, int nativeAdAvgDaily, int afadAvgDaily){
        if(isEventAOn){
            sendEventA(hadAvgDaily, nativeAdAvgDaily, afadAvgDaily);
        }
        if(isEventBOn){
            sendEventB(hadAvgDaily, nativeAdAvgDaily, afadAvgDaily);
        }
        if(isEventCOn){
            sendEventC(hadAvgDaily, nativeAdAvgDaily, afadAvgDaily);
        }
    }

    private void sendEventA(int hadAvgDaily, int nativeAdAvgDaily, int afadAvgDaily){
        // The day arrays ascend, so returning at the first day beyond appTotalDays skips all later
        // days; with appTotalDays 3, days 1 to 3 are checked.
        for (int i = 0; i < staDaysA.length; i++){
            int day = staDaysA[i];
            if(day > appTotalDays)  //状态天数> App活跃天数，结束
                return;
            DayXAd dayXAd = eventADaysAds[i];
            updateDayAds(dayXAd, day, hadAvgDaily, nativeAdAvgDaily, afadAvgDaily, EventType.A);
        }
    }

    private void sendEventB(int hadAvgDaily, int nativeAdAvgDaily, int afadAvgDaily){
        for (int i = 0; i < staDaysB.length; i++){
            int day = staDaysB[i];
            if(day > appTotalDays)  //状态天数> App活跃天数，结束
                return;
            DayXAd dayXAd = eventBDaysAds[i];
            updateDayAds(dayXAd, day, hadAvgDaily, nativeAdAvgDaily, afadAvgDaily, EventType.B);
        }
    }

    private void sendEventC(int hadAvgDaily, int nativeAdAvgDaily, int afadAvgDaily){
        for (int i = 0; i < staDaysC.length; i++){
            int day = staDaysC[i];
            if(day > appTotalDays)  //状态天数> App活跃天数，结束
                return;
            DayXAd dayXAd = eventCDaysAds[i];
            updateDayAds(dayXAd, day, hadAvgDaily, nativeAdAvgDaily, afadAvgDaily, EventType.C);
        }
    }

    /**
     * Works on a copy and returns it; target itself is not changed. The loop relies on ascending
     * order: with [5, 3] and an average of 4, nothing fires because 4 < 5.
     */
    private ArrayList<Integer> resetData(ArrayList<Integer> target, int day, int adAvgDaily, EventType eventType, AdType adType){
        ArrayList<Integer> result = new ArrayList<>(target);
        String letterA = eventType == EventType.A? "a":"";
        String letterB = eventType == EventType.B? "b":"";
        String letterC = eventType == EventType.C? "c":"";
        String adCode = adType == AdType.HAD ? "ga":"";
        adCode = adType== AdType.AFAD ? "rf":adCode;
        adCode = adType ==AdType.HAFAD ? "mf":adCode;
        adCode = adType== AdType.NAD ? "za":adCode;

        // Example: event A, AdType.HAD, day 2 gives "aga" + "1" + "2" + "aga" = "aga12aga", and a
        // threshold of 3 then makes "aga12aga3".
        String name = letterA+letterB+letterC + adCode + EVENT_NAME_PASSWORD + day + letterA+letterB+letterC +adCode;
        // stops at the first threshold the daily average has not reached
        for(int i = 0; i < target.size() && adAvgDaily >= target.get(i); i ++){
            String realName = name + String.valueOf(target.get(i));
            sendEvent(realName);
            // indexOf removes only the first equal value, so duplicates behave as separate
            // entries: [3, 3] with an average of 3 sends the same name twice and removes both.
            int j = result.indexOf(target.get(i));
            if(j != -1) {
                result.remove(j);
            }
        }
        return result;
    }

    /**
     * Each list is replaced by its reduced copy. The HAFAD list is checked against afadAvgDaily,
     * and only when hadAvgDaily is positive.
     */
    private void updateDayAds(DayXAd dayXAd, int day, int hadAvgDaily, int nativeAdAvgDaily, int afadAvgDaily,  EventType eventType){
        if(dayXAd == null){
            return;
        }

        dayXAd.setHads(resetData(dayXAd.getHads(),day, hadAvgDaily, eventType, AdType.HAD));
        dayXAd.setNads(resetData(dayXAd.getNads(),day, nativeAdAvgDaily, eventType, AdType.NAD));
        dayXAd.setAfads(resetData(dayXAd.getAfads(),day, afadAvgDaily, eventType, AdType.AFAD));
        if (hadAvgDaily > 0) {
            dayXAd.setHafads(resetData(dayXAd.getHafads(), day, afadAvgDaily, eventType, AdType.HAFAD));
        }

    }

    /**
     * Firebase always receives the event. Adjust receives it only when the manifest meta-data key
     * "com.melteno.adjust.event." plus the name holds a non-empty token. The threshold is removed
     * by resetData either way.
     */
    private void sendEvent(String name){
        hasUpdate = true;
        UnityFirebase.logEvent(name, null);
        String adjustToken = DGAdUtils.getMetaData(Utils.getContext(), "com.melteno.adjust.event." + name);
        if(!TextUtils.isEmpty(adjustToken)) {
            UnityAdjust.adjustTrackEvent(adjustToken);
            if(DDJni.isTestOn("")) {
                Log.w("NewAdEvent", "已发送事件: " + name);
            }
        } else {
            if(DDJni.isTestOn("")) {
                Log.w("NewAdEvent", "已删除事件: " + name);
            }
        }
    }

    /**
     * A null array gives an empty list. Elements that getInt rejects are logged and skipped, so
     * ["x", 2] yields [2].
     */
    public ArrayList<Integer> jsonArrToIntArr(JSONArray jsonArray){
        if(jsonArray == null) {
            return new ArrayList<>();
        }

        ArrayList<Integer> result = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++){
            try {
                result.add(jsonArray.getInt(i));
            }catch (JSONException e){
                if(DDJni.isTestOn("")) {
                    e.printStackTrace();
                } else {
                    DGAdLog.e("jsonArrToIntArr fail");
                }
            }
        }
        return result;
    }

    /**
     * Every day slot gets a fresh DayXAd, so a missing "dayN" object replaces that day with empty
     * lists rather than leaving it null.
     */
    private void jsonToDayXAd(JSONObject jsonObject, EventType eventType, int[] staDays){
        if(jsonObject == null){
            return;
        }

        for (int i = 0; i < staDays.length; i++){
            JSONObject dayJson = jsonObject.optJSONObject("day"+staDays[i]);

            DayXAd dayXAd = new DayXAd();
            if(dayJson != null) {
                dayXAd.setHads(jsonArrToIntArr(dayJson.optJSONArray("had")));
                dayXAd.setAfads(jsonArrToIntArr(dayJson.optJSONArray("afad")));
                dayXAd.setHafads(jsonArrToIntArr(dayJson.optJSONArray("hafad")));
                dayXAd.setNads(jsonArrToIntArr(dayJson.optJSONArray("nad")));
            }

            // The arrays are sized from the same day arrays passed in by initFromJson, so these
            // index checks hold whenever the matching day array is passed.
            if (eventType == EventType.A && i < eventADaysAds.length){
                eventADaysAds[i] = dayXAd;
            }
            if (eventType == EventType.B && i < eventBDaysAds.length){
                eventBDaysAds[i] = dayXAd;
            }
            if (eventType == EventType.C && i < eventCDaysAds.length){
                eventCDaysAds[i] = dayXAd;
            }
        }
    }

    /**
     * Returns null only for a type other than the three handled here.
     */
    private JSONObject eventToJson(EventType eventType){
        if (eventType == EventType.A){
            return dayXAdToJson(eventADaysAds, staDaysA);
        }
        if (eventType == EventType.B){
            return dayXAdToJson(eventBDaysAds, staDaysB);
        }
        if (eventType == EventType.C){
            return dayXAdToJson(eventCDaysAds, staDaysC);
        }
        return null;
    }

    /**
     * Null slots are omitted, so only days that were loaded appear as "dayN" keys.
     */
    private JSONObject dayXAdToJson(DayXAd[] dayXAds, int[] staDays){
        JSONObject jsonObject = new JSONObject();
        for (int i = 0; i < dayXAds.length; i++){
            if(dayXAds[i] == null){
                continue;
            }
            JSONObject dayJson = new JSONObject();
            try {
                dayJson.put("had", new JSONArray(dayXAds[i].getHads()));
                dayJson.put("afad", new JSONArray(dayXAds[i].getAfads()));
                dayJson.put("hafad", new JSONArray(dayXAds[i].getHafads()));
                dayJson.put("nad", new JSONArray(dayXAds[i].getNads()));

                jsonObject.put("day" + staDays[i], dayJson);
            }catch (JSONException e){
                if(DDJni.isTestOn("")) {
                    e.printStackTrace();
                } else {
                    DGAdLog.e("dayXAdToJson fail");
                }
            }
        }
        return jsonObject;
    }

    /**
     * Lets the caller decide whether updateJson needs to be called and its result stored.
     */
    public boolean isUpdated(){
        return hasUpdate;
    }

    /**
     * Holds one day's remaining thresholds for each ad type. Each setter clears the old list
     * before replacing it, so a list obtained earlier from a getter becomes empty.
     */
    public static class DayXAd{
        private ArrayList<Integer> hads = new ArrayList<>();
        private ArrayList<Integer> afads = new ArrayList<>();
        private ArrayList<Integer> hafads = new ArrayList<>();
        private ArrayList<Integer> nads = new ArrayList<>();

        public ArrayList<Integer> getHads() {
            return hads;
        }

        public void setHads(ArrayList<Integer> hads) {
            this.hads.clear();
            this.hads = hads;
        }

        public ArrayList<Integer> getAfads() {
            return afads;
        }

        public void setAfads(ArrayList<Integer> afads) {
            this.afads.clear();
            this.afads = afads;
        }

        public ArrayList<Integer> getHafads() {
            return hafads;
        }

        public void setHafads(ArrayList<Integer> hafads) {
            this.hafads.clear();
            this.hafads = hafads;
        }

        public ArrayList<Integer> getNads() {
            return nads;
        }

        public void setNads(ArrayList<Integer> nads) {
            this.nads.clear();
            this.nads = nads;
        }
    }

    public enum EventType{
        A,
        B,
        C,
    }


    /**
     * Chooses the two-letter code that resetData puts into the event name.
     */
    public enum  AdType {
        HAD,
        AFAD,
        HAFAD,
        NAD
    }

}
