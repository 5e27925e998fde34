/*
 * Fires analytics events when running counters reach configured thresholds, kept per event group
 * (A, B, C) and per install day, and remembers which thresholds are still pending. init loads the
 * threshold table into one DayXAd per configured day, taking the built-in JSON on first open and
 * the UserPrefs copy otherwise. Each checkEvent call walks the days reached so far. For every
 * threshold a counter meets, it sends an event, drops that threshold from its list and sets
 * hasUpdate. updateNewAdEventData then writes the remaining lists back under kNewAdEvent, so init
 * must run before checkEvent, and removed thresholds stay removed across launches once saved.
 */
package com.zenbevio.melteno.sta;

import android.text.TextUtils;
import android.util.Log;

import com.dralerix.melteno.template.DDJni;
import com.dralerix.melteno.template.UnityFirebase;
import com.dralerix.melteno.template.Utils;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.zenbevio.melteno.UnityAdjust;
import com.zenbevio.melteno.UnitySta;
import com.zenbevio.melteno.UserPrefs;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyAdCount {
    private static BuyAdCount instance = null;
    /**
     * eventName 激活动作
     */
    public static final String EVENT_NAME_PASSWORD = "1";
    /**
     * Preference key under which the pending threshold JSON is stored by updateNewAdEventData and
     * read back by init.
     */
    public static final String kNewAdEvent = "new_adEvent_Data";

    /**
     * 第x天的第一次激活， 如果不需要在该天激活，可以不用加其他值
     */
    public static final int[] staDaysA = new int[]{1, 2, 3, 4, 5};
    /**
     * Day numbers must ascend. The send loops stop at the first day beyond the app's total days,
     * and position i pairs with slot i of the matching DayXAd array and with the "day"+n key in
     * the JSON.
     */
    public static final int[] staDaysB = new int[]{1, 2, 3, 4, 5};
    public static final int[] staDaysC = new int[]{1, 2};
    /**
     * Set by every sendEvent call, including ones whose Adjust token is missing, and cleared only
     * by updateJson; it decides whether updateNewAdEventData writes anything.
     */
    private boolean hasUpdate = false;
    /**
     * 默认数据
     */
    private static String adShowABCData = "{" +
            "  \"event_A\":{" +
            "    \"day1\": {" +
            "      \"had\":[1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25]," +
            "      \"afad\":[10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33,34,35,36,37,38,39,40,41,42,43,44,45,46,47,48,49,50,51,52,53,54,55,56,57,58,59,60]," +
            "      \"hafad\":[5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33,34,35,36,38,40,42,44,46,48,50]," +
            "      \"nad\":[5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,32,34,36,38,40,42,44,46,48,50,52,54,56,58,60]" +
            "    }," +
            "    \"day2\":{" +
            "      \"had\":[1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20]," +
            "      \"afad\":[5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30]," +
            "      \"hafad\":[1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25]," +
            "      \"nad\":[5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20]" +
            "    }," +
            "    \"day3\":{" +
            "      \"had\":[1,2,3,4,5,6,7,8,9,10]," +
            "      \"afad\":[5,6,7,8,9,10,11,12,13,14,15]," +
            "      \"hafad\":[5,6,7,8,9,10,11,12,13,14,15]," +
            "      \"nad\":[5,6,7,8,9,10,11,12,13,14,15]" +
            "    }," +
            "    \"day4\":{" +
            "      \"had\":[]," +
            "      \"afad\":[]," +
            "      \"hafad\":[]" +
            "    }," +
            "    \"day5\":{" +
            "      \"had\":[]," +
            "      \"afad\":[]," +
            "      \"hafad\":[]" +
            "    }" +
            "  }," +
            "  \"event_B\":{" +
            "    \"day1\": {" +
            "      \"had\":[1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25]," +
            "      \"afad\":[10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33,34,35,36,37,38,39,40]," +
            "      \"hafad\":[5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33,34,35]," +
            "      \"nad\":[5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30]" +
            "    }," +
            "    \"day2\":{" +
            "      \"had\":[1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20]," +
            "      \"afad\":[5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30]," +
            "      \"hafad\":[1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25]," +
            "      \"nad\":[5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20]" +
            "    }," +
            "    \"day3\":{" +
            "      \"had\":[1,2,3,4,5,6,7,8,9,10]," +
            "      \"afad\":[5,6,7,8,9,10,11,12,13,14,15]," +
            "      \"hafad\":[5,6,7,8,9,10,11,12,13,14,15]," +
            "      \"nad\":[5,6,7,8,9,10,11,12,13,14,15]" +
            "    }," +
            "    \"day4\":{" +
            "      \"had\":[]," +
            "      \"afad\":[]," +
            "      \"hafad\":[]" +
            "    }," +
            "    \"day5\":{" +
            "      \"had\":[]," +
            "      \"afad\":[]," +
            "      \"hafad\":[]" +
            "    }" +
            "  }," +
            "  \"event_C\":{" +
            "    \"day1\": {" +
            "      \"had\":[1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25]," +
            "      \"afad\":[15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33,34,35,36,37,38,39,40,41,42,43,44,45]," +
            "      \"hafad\":[10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33,34,35,36,37,38,39,40]," +
            "      \"nad\":[5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33,34,35]" +
            "    }," +
            "    \"day2\": {" +
            "      \"had\":[1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20]," +
            "      \"afad\":[5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30]," +
            "      \"hafad\":[1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25]," +
            "      \"nad\":[5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20]" +
            "    }" +
            "  }" +
            "}";

    /**
     * Slots line up with staDaysA/B/C by index. They stay null until init parses the JSON, and
     * updateDayAds skips null slots, so checkEvent before a successful init sends nothing.
     */
    private DayXAd[] eventADaysAds = new DayXAd[staDaysA.length];
    private DayXAd[] eventBDaysAds = new DayXAd[staDaysB.length];
    private DayXAd[] eventCDaysAds = new DayXAd[staDaysC.length];

    private BuyAdCount() {
    }

    /**
     * Creates the single instance on first call; the per-day lists live in that instance, while
     * the table string is static.
     */
    public static BuyAdCount getInstance() {
        if (instance == null) {
            instance = new BuyAdCount();
        }
        return instance;
    }

    /**
     * On a later open, an empty saved string leaves the built-in table in place because
     * setAdShowABCData ignores empty input. Either way, the resulting string is parsed and all
     * three groups are rebuilt from it.
     */
    public void init() {
        if (UnitySta.isFirstOpen()) {
            //首次安装， 需要保存 adShowABCData
            UserPrefs.setStringForKey(kNewAdEvent, getAdShowABCData());
        } else {
            //保存的数据 > adShowABCData
            String showABCData = UserPrefs.getStringForKey(kNewAdEvent, "");
            setAdShowABCData(showABCData);
        }
        JSONObject json = null;
        try {
            json = new JSONObject(getAdShowABCData());
        } catch (JSONException e) {
            if (DDJni.isTestOn("")) {
                e.printStackTrace();
            }else {
                Log.e("NewAdEvent", "NewAdEvent init fail");
            }
        }

        // A parse failure is only logged and leaves every slot as it was, which is null after a
        // fresh start, so no events fire.
        if (json == null) return;
        // A missing group key gives null here, and jsonToDayXAd then leaves that group's slots
        // untouched.
        JSONObject eventA = json.optJSONObject("event_A");
        JSONObject eventB = json.optJSONObject("event_B");
        JSONObject eventC = json.optJSONObject("event_C");
        jsonToDayXAd(eventA, StaDefine.EventType.A, staDaysA);
        jsonToDayXAd(eventB, StaDefine.EventType.B, staDaysB);
        jsonToDayXAd(eventC, StaDefine.EventType.C, staDaysC);

    }

    /**
     * Rebuilds the whole table from the in-memory lists in the same layout init reads. It clears
     * hasUpdate whether or not every put succeeded.
     */
    public JSONObject updateJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("event_A", eventToJson(StaDefine.EventType.A));
            json.put("event_B", eventToJson(StaDefine.EventType.B));
            json.put("event_C", eventToJson(StaDefine.EventType.C));
        } catch (JSONException e) {
            if (DDJni.isTestOn("")) {
                e.printStackTrace();
            }else {
                DGAdLog.e("updateJson fail");
            }
        }
        hasUpdate = false;
        return json;
    }

    /**
     * Each enabled group is checked on its own with the same three counters. The counters are
     * compared as passed in and are not added to any stored total.
     */
    public void checkEvent(int had, int nad, int afad) {
        if (StaDefine.isEventAOn()) {
            sendEventA(had, nad, afad);
        }
        if (StaDefine.isEventBOn()) {
            sendEventB(had, nad, afad);
        }
        if (StaDefine.isEventCOn()) {
            sendEventC(had, nad, afad);
        }
    }

    /**
     * event_a 事件发送
     */
    private void sendEventA(int had, int nad, int afad) {
        // Because staDaysA ascends, returning at the first later day means every day up to the
        // current total is checked on each call. On total day 3, the same counters are compared
        // against the day1, day2 and day3 lists.
        for (int i = 0; i < staDaysA.length; i++) {
            if (staDaysA[i] > UnitySta.getAppTotalDays()) return;
            DayXAd dayXAd = eventADaysAds[i];
            updateDayAds(dayXAd, staDaysA[i], had, nad, afad, StaDefine.EventType.A);
        }
    }

    /**
     * event_b 事件发送
     */
    private void sendEventB(int had, int nad, int afad) {
        // Same walk as sendEventA, over the group B days and slots.
        for (int i = 0; i < staDaysB.length; i++) {
            if (staDaysB[i] > UnitySta.getAppTotalDays()) return;
            DayXAd dayXAd = eventBDaysAds[i];
            updateDayAds(dayXAd, staDaysB[i], had, nad, afad, StaDefine.EventType.B);
        }
    }

    /**
     * event_c 事件发送
     */
    private void sendEventC(int had, int nad, int afad) {
        // Same walk, but group C only has days 1 and 2.
        for (int i = 0; i < staDaysC.length; i++) {
            if (staDaysC[i] > UnitySta.getAppTotalDays()) return;
            DayXAd dayXAd = eventCDaysAds[i];
            updateDayAds(dayXAd, staDaysC[i], had, nad, afad, StaDefine.EventType.C);
        }
    }


    /**
     * Sends one event for each threshold in list that value reaches and returns a copy without
     * them; list itself is not modified. The scan stops at the first threshold above value, so a
     * list must ascend for its later thresholds to be reached. Event names join the group letter,
     * the counter code, the digit 1, the day, then the group letter, code and threshold again:
     * group C, NAD, day 2, threshold 10 gives "cza12cza10".
     */
    private ArrayList<Integer> resetData(ArrayList<Integer> list, int day, int value, StaDefine.EventType eventType, StaDefine.AdType adType) {
        ArrayList<Integer> remaining = new ArrayList<>(list);
        String event = "";
        if (eventType == StaDefine.EventType.A) event = "a";
        if (eventType == StaDefine.EventType.B) event = "b";
        if (eventType == StaDefine.EventType.C) event = "c";
        String ad = "";
        if (adType == StaDefine.AdType.HAD) ad = "ga";
        if (adType == StaDefine.AdType.AFAD) ad = "rf";
        if (adType == StaDefine.AdType.HAFAD) ad = "mf";
        if (adType == StaDefine.AdType.NAD) ad = "za";
        String eventName = event + ad + "1" + day + event + ad;
        for (int i = 0; i < list.size(); i++) {
            if (value >= list.get(i)) {
                sendEvent(eventName + list.get(i));
                // Removes the first element equal by value. A duplicated threshold is sent once
                // for each copy in the same call, since both entries pass the check.
                int index = remaining.indexOf(list.get(i));
                if (index != -1)
                    remaining.remove(index);
            } else {
                return remaining;
            }
        }
        return remaining;
    }

    /**
     * Applies one set of counters to one day's four threshold lists and stores the shortened
     * lists. A null slot, left by an init that never filled it, is skipped.
     */
    private void updateDayAds(DayXAd dayXAd, int day, int had, int nad, int afad, StaDefine.EventType eventType) {
        if (dayXAd == null) return;

        // resetData returns a fresh copy before the setter clears the old list, so the stored list
        // is never the cleared one.
        dayXAd.setHads(resetData(dayXAd.getHads(), day, had, eventType, StaDefine.AdType.HAD));
        dayXAd.setNads(resetData(dayXAd.getNads(), day, nad, eventType, StaDefine.AdType.NAD));
        dayXAd.setAfads(resetData(dayXAd.getAfads(), day, afad, eventType, StaDefine.AdType.AFAD));
        // HAFAD thresholds are only checked once had is positive. They are compared against afad,
        // not against had.
        if (had > 0) {
            dayXAd.setHafads(resetData(dayXAd.getHafads(), day, afad, eventType, StaDefine.AdType.HAFAD));
        }
    }


    /**
     * 上传事件参数
     */
    private void sendEvent(String eventName) {
        // hasUpdate and the Firebase log happen on every call, and resetData removes the threshold
        // whatever the outcome, so a missing Adjust token still uses up the threshold. The token
        // lookup only decides whether Adjust is tracked and which listener callback runs.
        hasUpdate = true;
        UnityFirebase.logEvent(eventName, null);
        // The metadata key is the fixed prefix followed by the event name, for example
        // "com.melteno.adjust.event.aga11aga5".
        String eventToken = DGAdUtils.getMetaData(Utils.getContext(), "com.melteno.adjust.event." + eventName);
        if (!TextUtils.isEmpty(eventToken)) {
            UnityAdjust.adjustTrackEvent(eventToken);
            if (DDJni.isTestOn("")) {
                Log.w("NewAdEvent", "已发送事件: " + eventName);
            }
            if (UnitySta.getEventListener() != null)
                UnitySta.getEventListener().onEventDidSend(eventName);
        } else {
            if (DDJni.isTestOn("")) {
                Log.w("NewAdEvent", "已删除事件: " + eventName);
            }
            if (UnitySta.getEventListener() != null)
                UnitySta.getEventListener().onEventSendDidFail(eventName, "this event token is null");
        }
    }


    /**
     * Null input gives an empty list, which is how a day object without a key (day4 and day5 have
     * no "nad") ends up with no thresholds. An entry that getInt can't convert is logged and
     * skipped, so the rest still load.
     */
    public ArrayList<Integer> jsonArrToIntArr(JSONArray jsonArray) {
        if (jsonArray == null) return new ArrayList<>();
        ArrayList<Integer> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                list.add(jsonArray.getInt(i));
            } catch (JSONException e) {
                if (DDJni.isTestOn("")) {
                    e.printStackTrace();
                }else {
                    DGAdLog.e("jsonArrToIntArr fail");
                }
            }
        }
        return list;
    }

    /**
     * 将json转DayXAd
     */
    private void jsonToDayXAd(JSONObject eventJson, StaDefine.EventType eventType, int[] staDays) {
        // A null group leaves its slots unchanged. For each configured day, a missing "dayN"
        // object still installs an empty DayXAd, so that slot is non-null but never fires.
        if (eventJson == null) return;
        for (int i = 0; i < staDays.length; i++) {
            JSONObject day = eventJson.optJSONObject("day" + staDays[i]);
            DayXAd dayXAd = new DayXAd();
            if (day != null) {
                dayXAd.setHads(jsonArrToIntArr(day.optJSONArray("had")));
                dayXAd.setAfads(jsonArrToIntArr(day.optJSONArray("afad")));
                dayXAd.setHafads(jsonArrToIntArr(day.optJSONArray("hafad")));
                dayXAd.setNads(jsonArrToIntArr(day.optJSONArray("nad")));
            }
            // Index i also serves as the slot index, since each slot array was sized from the
            // staDays array passed in for its group.
            if (eventType == StaDefine.EventType.A) {
                if (i < eventADaysAds.length) {
                    eventADaysAds[i] = dayXAd;
                }

            }

            if (eventType == StaDefine.EventType.B) {
                if (i < eventBDaysAds.length) {
                    eventBDaysAds[i] = dayXAd;
                }
            }

            if (eventType == StaDefine.EventType.C) {
                if (i < eventCDaysAds.length) {
                    eventCDaysAds[i] = dayXAd;
                }

            }
        }
    }

    /**
     * Picks the slot and day arrays for the group, so the saved keys match the "day"+n names init
     * looks up.
     */
    private JSONObject eventToJson(StaDefine.EventType eventType) {
        if (eventType == StaDefine.EventType.A) {
            return dayXAdToJson(eventADaysAds, staDaysA);
        }
        if (eventType == StaDefine.EventType.B) {
            return dayXAdToJson(eventBDaysAds, staDaysB);
        }
        if (eventType == StaDefine.EventType.C) {
            return dayXAdToJson(eventCDaysAds, staDaysC);
        }
        return null;
    }


    /**
     * 将DayXAd 转成json
     */
    private JSONObject dayXAdToJson(DayXAd[] dayXAds, int[] staDays) {
        // Null slots are left out, so the saved JSON lacks that "dayN" key, and the next init
        // turns it into an empty DayXAd. Lists are written in their current order, which keeps the
        // ascending order resetData relies on.
        JSONObject json = new JSONObject();
        for (int i = 0; i < dayXAds.length; i++) {
            if (dayXAds[i] == null) continue;
            JSONObject day = new JSONObject();
            try {
                day.put("had", new JSONArray(dayXAds[i].getHads()));
                day.put("afad", new JSONArray(dayXAds[i].getAfads()));
                day.put("hafad", new JSONArray(dayXAds[i].getHafads()));
                day.put("nad", new JSONArray(dayXAds[i].getNads()));
                json.put("day" + staDays[i], day);
            } catch (JSONException e) {
                if (DDJni.isTestOn("")) {
                    e.printStackTrace();
                }else {
                    DGAdLog.e("dayXAdToJson fail");
                }

            }
        }
        return json;
    }


    public boolean isUpdated() {
        return hasUpdate;
    }

    /**
     * Meant to follow checkEvent rounds; it does nothing unless a send happened since the last
     * updateJson.
     */
    public void updateNewAdEventData() {
        if (isUpdated()) {
            // 存newAdEventData
            UserPrefs.setStringForKey(kNewAdEvent, updateJson().toString());
        }

    }

    public static String getAdShowABCData() {
        return adShowABCData;
    }

    /**
     * Null or empty input is ignored and the current table is kept, so a missing saved value falls
     * back to the built-in default.
     */
    public static void setAdShowABCData(String adShowABCData) {
        if (!TextUtils.isEmpty(adShowABCData)) {
            BuyAdCount.adShowABCData = adShowABCData;
        }
    }

    /**
     * Holds one day's four pending threshold lists for one group, one list per counter.
     */
    public static class DayXAd {
        private ArrayList<Integer> hads = new ArrayList<Integer>();
        private ArrayList<Integer> afads = new ArrayList<Integer>();
        private ArrayList<Integer> hafads = new ArrayList<Integer>();
        private ArrayList<Integer> nads = new ArrayList<Integer>();

        public ArrayList<Integer> getHads() {
            return hads;
        }

        /**
         * Clears the old list before swapping the reference, so a list obtained earlier from
         * getHads is emptied. Passing the current list back in would clear it and keep it empty,
         * so callers pass a different list object; the same holds for the other setters.
         */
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

}
