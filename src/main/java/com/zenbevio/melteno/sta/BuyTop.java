/*
 * Tracks revenue against per-country threshold tables and sends an Adjust event when a threshold
 * is reached. A JSON config comes from preferences or is downloaded, and the current country's
 * entry fills two shared static tables: one row per topList rank, with one column per staTop day
 * or staWeekTop week. checkEvent compares a revenue value with these tables, sends the matching
 * meta-data token through UnityAdjust and clears the threshold, and updateTopList writes cleared
 * values back into the stored JSON. deserialize() only proceeds once StaDefine reports both the
 * country code and the config as ready.
 */
package com.zenbevio.melteno.sta;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dralerix.melteno.template.DDJni;
import com.dralerix.melteno.template.Utils;
import com.lanvavo.diguogameshow.MeltenoSta;
import com.ixnotia.admediation.DGAdJson;
import com.ixnotia.admediation.common.DGAdUtils;
import com.zenbevio.melteno.UnityAdjust;
import com.zenbevio.melteno.UserPrefs;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives DGAdJson download callbacks for the revenue config.
 */
public class BuyTop implements DGAdJson.Listener {
    /**
     * Preference key for the whole config JSON, either as downloaded or with reported thresholds
     * rewritten to -1.0 by updateTopList.
     */
    public static final String kRevenues_topList = "revenues_top_list";
    private static final String url = "https://revenue-config.example/toprevenue/%s/top_v2.json";
    private static final String test_url = "http://192.168.110.31/toprevenue/%s/dev_v2.json";

    /**
     * Event ids accepted by checkEvent; the index of a match is the column in dayXTopValue, so
     * event 1 maps to column 0 and event 2 to column 1.
     */
    public static final int[] staTop = new int[]{1, 2};
    public static final int[] staWeekTop = new int[]{1};
    /**
     * Row i of both tables holds the thresholds read from the JSON key "top" + topList[i], so row
     * 0 reads "top30".
     */
    public static final int[] topList = new int[]{30, 25, 22, 20, 18, 16, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5};
    private static BuyTop instance;
    private static JSONObject jsonData;
    private static DGAdJson revenueTopConfig;
    /**
     * Rows follow topList and columns follow staTop (days) or staWeekTop (weeks); the rows are
     * built only inside getInstance.
     */
    private final static ArrayList<ArrayList<Double>> dayXTopValue = new ArrayList<>();
    private final static ArrayList<ArrayList<Double>> weekXTopValue = new ArrayList<>();
    private static String countryCode;
    private static boolean hasUpdate = false;
    public BuyTop() {
    }

    /**
     * Lazily creates the instance and, on that first call only, fills the tables with 16 rows of 2
     * day columns and 1 week column.
     */
    public static BuyTop getInstance() {
        if (instance == null) {
            instance = new BuyTop();

            // -1.0 marks a threshold that is unset or already reported
            for (int i = 0; i < topList.length; ++i) {
                ArrayList<Double> dayRow = new ArrayList<>();
                ArrayList<Double> weekRow = new ArrayList<>();
                for (int day = 0; day < staTop.length; ++day) {
                    dayRow.add(-1.0);
                }
                for (int week = 0; week < staWeekTop.length; ++week) {
                    weekRow.add(-1.0);
                }
                dayXTopValue.add(dayRow);
                weekXTopValue.add(weekRow);
            }
        }
        return instance;
    }

    /**
     * Uses the cached config if one is stored and only downloads when nothing is stored; a cached
     * string that fails to parse leaves jsonData null and the success flag unset, with no
     * download.
     */
    public void init() {
        String dataStr = UserPrefs.getStringForKey(kRevenues_topList, "");
        if (TextUtils.isEmpty(dataStr)) {
            requestS3Config();
        } else {
            try {
                jsonData = new JSONObject(dataStr);
                StaDefine.setS3RequestSuccess(true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Does nothing without a context; the DGAdJson is built once with the package name put into
     * the test or production URL template, and each call starts a new async fetch whose result
     * arrives in onJsonResponse.
     */
    public void requestS3Config() {
        if (Utils.getContext() == null) {
            return;
        }
        if (revenueTopConfig == null) {
            String configUrl;
            if (DDJni.isTestOn("")) {
                configUrl = String.format(Locale.US, test_url, Utils.getContext().getPackageName());
            } else {
                configUrl = String.format(Locale.US, url, Utils.getContext().getPackageName());
            }

            revenueTopConfig = new DGAdJson(Utils.getContext(), configUrl, 0, this);
        }
        revenueTopConfig.async(Utils.getContext());
    }

    public void deserialize() {
        if (!StaDefine.isCountryCodeSuccess() || !StaDefine.isS3RequestSuccess()) {
            return;
        }
        // The code is upper-cased before it is used as the key into jsonData.
        setCountryCode(MeltenoSta.getCountryCode().toUpperCase());

        if (TextUtils.isEmpty(countryCode)) {
            return;
        }
        // A config with no entry for this country yields null, which the overload ignores.
        JSONObject object = jsonData == null ? null : jsonData.optJSONObject(countryCode);

        deserialize(object);
    }

    /**
     * Hands the country object to BuyMultiples, then reads each threshold from "dayN" or "weekN"
     * and "topR"; for example i = 0, day = 0 reads day1.top30, and a missing key gives -1.0, which
     * disables that threshold.
     */
    public void deserialize(JSONObject object) {
        if (object == null) {
            return;
        }

        BuyMultiples.getInstance().setStdRevenues(object);

        for (int i = 0; i < topList.length; ++i) {
            for (int day = 0; day < staTop.length; ++day) {
                String key = "day" + (day + 1);
                JSONObject listObj = object.optJSONObject(key);
                if (listObj != null) {
                    if (i < dayXTopValue.size() && day < dayXTopValue.get(i).size()) {
                        dayXTopValue.get(i).set(day, listObj.optDouble(String.format(Locale.US, "top%d", topList[i]), -1.0));
                    }
                }
            }
            for (int week = 0; week < staWeekTop.length; ++week) {
                String key = "week" + (week + 1);
                JSONObject listObj = object.optJSONObject(key);
                if (listObj != null) {
                    if (i < weekXTopValue.size() && week < weekXTopValue.get(i).size()) {
                        weekXTopValue.get(i).set(week, listObj.optDouble(String.format(Locale.US, "top%d", topList[i]), -1.0));
                    }
                }
            }
        }
    }

    /**
     * Only runs when StaDefine's event A switch is on.
     */
    public void checkEvent(int event, double valueUSD) {
        if (!StaDefine.isEventAOn()) {
            return;
        }

        // An event not listed in staTop leaves day at -1, so only week thresholds are checked.
        int day = -1;
        for (int i = 0; i < staTop.length; i++) {
            if (event == staTop[i]) {
                day = i;
                break;
            }
        }

        for (int i = 0; i < topList.length; ++i) {
            if (i < dayXTopValue.size() && day >= 0 && day < dayXTopValue.get(i).size()) {
                checkDayEvent(valueUSD, i, day);
            }

            // Week thresholds are checked on every call whatever the event, and only in week
            // column 0.
            if (i < weekXTopValue.size() && weekXTopValue.get(i).size() > 0) {
                checkWeekEvent(valueUSD, i, 0);
            }
        }
    }

    private void checkDayEvent(double totalRevenue, int i, int day) {
        // Fires only when the threshold is set and the revenue has reached it; for example a
        // threshold of 0.5 with revenue 0.6 fires, but with 0.4 it does not.
        if (totalRevenue >= dayXTopValue.get(i).get(day) && dayXTopValue.get(i).get(day) != -1.0) {
            // Example: staTop[0] = 1 and topList[0] = 30 give "asr11asr30", looked up as meta-data
            // "com.melteno.adjust.event.asr11asr30".
            String eventName = String.format(Locale.US, "asr1%dasr%d", staTop[day], topList[i]);
            // The Adjust token comes from manifest meta-data; without one the threshold stays set,
            // so it is tested again on the next call.
            String token = DGAdUtils.getMetaData(Utils.getContext(), "com.melteno.adjust.event." + eventName);
            if (!TextUtils.isEmpty(token)) {
                if (DDJni.isTestOn("")) {
                    Log.w("TopRevenueEvent", "sendEvent: " + eventName + " topValue " + dayXTopValue.get(i).get(day) +
                            " totalRevenue " + totalRevenue);
                }
                UnityAdjust.adjustTrackEvent(token);
                // Clearing the threshold stops it firing again until the tables are reloaded, and
                // hasUpdate tells updateTopList to persist the change.
                dayXTopValue.get(i).set(day, -1.0);
                hasUpdate = true;
            } else {
                Log.e("TopRevenueEvent", eventName + " no config");
            }
        }
    }

    private void checkWeekEvent(double totalRevenue, int i, int week) {
        if (totalRevenue >= weekXTopValue.get(i).get(week) && weekXTopValue.get(i).get(week) != -1.0) {
            // For example staWeekTop[0] = 1 and topList[0] = 30 give "awr11awr30".
            String eventName = String.format(Locale.US, "awr1%dawr%d", staWeekTop[week], topList[i]);
            String token = DGAdUtils.getMetaData(Utils.getContext(), "com.melteno.adjust.event." + eventName);
            if (!TextUtils.isEmpty(token)) {
                if (DDJni.isTestOn("")) {
                    Log.w("TopRevenueEvent", "sendEvent: " + eventName + " topValue " + weekXTopValue.get(i).get(week) +
                            " totalRevenue " + totalRevenue);
                }
                UnityAdjust.adjustTrackEvent(token);
                weekXTopValue.get(i).set(week, -1.0);
                hasUpdate = true;
            } else {
                Log.e("TopRevenueEvent", eventName + " no config");
            }
        }
    }

    /**
     * Does nothing unless a threshold fired since the last call.
     */
    public void updateTopList() {
        if (!hasUpdate) {
            return;
        }

        // The flag is reset before parsing, so if the stored string is missing or unparsable, or
        // the country entry is absent, the pending write is dropped.
        hasUpdate = false;

        String storedList = UserPrefs.getStringForKey(kRevenues_topList, "");
        if (TextUtils.isEmpty(storedList)) {
            return;
        }

        JSONObject object = null;
        try {
            object = new JSONObject(storedList);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        if (object == null || TextUtils.isEmpty(countryCode)) {
            return;
        }
        JSONObject objCountry;
        objCountry = object.optJSONObject(countryCode);
        if (objCountry == null) {
            return;
        }

        // Copies every current table value, including -1.0 for fired thresholds, into the
        // country's day and week objects; keys that are absent in the stored JSON are not created.
        for (int i = 0; i < topList.length; ++i) {
            for (int day = 0; day < staTop.length; ++day) {
                // With staTop = {1, 2} this builds "day1" and "day2", the same keys deserialize
                // reads with day + 1.
                String key = String.format(Locale.US, "day%d", staTop[day]);
                JSONObject listObj = objCountry.optJSONObject(key);
                if (listObj != null) {
                    try {
                        if (i < dayXTopValue.size() && day < dayXTopValue.get(i).size()) {
                            listObj.put(String.format(Locale.US, "top%d", topList[i]), dayXTopValue.get(i).get(day));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            for (int week = 0; week < staWeekTop.length; ++week) {
                String key = String.format(Locale.US, "week%d", staWeekTop[week]);
                JSONObject listObj = objCountry.optJSONObject(key);
                if (listObj != null) {
                    try {
                        if (i < weekXTopValue.size() && week < weekXTopValue.get(i).size()) {
                            listObj.put(String.format(Locale.US, "top%d", topList[i]), weekXTopValue.get(i).get(week));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Saves the edited config and makes it the in-memory copy, so a later deserialize() sees
        // the cleared thresholds.
        UserPrefs.setStringForKey(kRevenues_topList, object.toString());
        jsonData = object;
    }

    /**
     * A null or empty code is stored as "", which makes deserialize() and updateTopList return
     * early.
     */
    public void setCountryCode(String countryCode) {
        if (!TextUtils.isEmpty(countryCode)) {
            BuyTop.countryCode = countryCode;
        } else {
            BuyTop.countryCode = "";
        }
    }

    @Override
    public void onCacheData(DGAdJson json) {
    }

    @Override
    public void onJsonResponse(DGAdJson json, String error) {
        // Ignores callbacks from other DGAdJson instances and any failed request.
        if (json != revenueTopConfig || error != null) {
            return;
        }
        // Replaces the stored config, including thresholds cleared by updateTopList, with the
        // downloaded one, then rebuilds the tables for the current country.
        UserPrefs.setStringForKey(kRevenues_topList, revenueTopConfig.getJsonObject().toString());
        jsonData = revenueTopConfig.getJsonObject();
        StaDefine.setS3RequestSuccess(true);
        deserialize();
    }

    @Override
    public String getAssetsData(DGAdJson json, Context context) {
        // Supplies no asset data for the request.
        return null;
    }
}
