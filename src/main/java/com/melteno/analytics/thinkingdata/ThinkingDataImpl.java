/*
 * Adapts the ITA interface onto per-label shared ThinkingData instances: each overload without a
 * label resolves TALabel.DEFAULT, each labeled one resolves TALabel.fromString(label), and the
 * call is forwarded. Most methods are one-line delegations, and the real logic sits in attribution
 * and ad reporting. setAttribution remembers the last network per label in UserPrefs and skips
 * repeats before writing the non-empty fields as both user and super properties. The ad methods
 * build event properties through toAdJson, which parses the ad type string with getTokenId. The
 * impression, revenue and close paths set last_ad_id and playing_ad_id super properties before
 * tracking their event.
 */
package com.melteno.analytics.thinkingdata;

import android.text.TextUtils;
import android.util.Log;

import com.zenbevio.melteno.UserPrefs;
import com.melteno.sdk.ITA;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares no fields, so any number of instances behave the same; all state lives in the shared
 * instances returned by ThinkingData.sharedInstance and in UserPrefs.
 */
public class ThinkingDataImpl implements ITA {
    @Override
    public boolean isInitialized() {
        // Overloads without a label always target TALabel.DEFAULT, so they and the labeled
        // overloads called with the default label's string reach the same instance only if
        // fromString maps that string to DEFAULT.
        return ThinkingData.sharedInstance(TALabel.DEFAULT).isInitialized();
    }

    @Override
    public boolean isInitialized(String label) {
        return ThinkingData.sharedInstance(TALabel.fromString(label)).isInitialized();
    }

    @Override
    public long getSessionTime() {
        return ThinkingData.sharedInstance(TALabel.DEFAULT).getSessionTime();
    }

    @Override
    public void setSessionTime(long sessionTime) {
        ThinkingData.sharedInstance(TALabel.DEFAULT).setSessionTime(sessionTime);
    }

    @Override
    public long getLastEventSessionTime() {
        return ThinkingData.sharedInstance(TALabel.DEFAULT).getLastEventSessionTime();
    }

    @Override
    public void setLastEventSessionTime(long lastEventSessionTime) {
        ThinkingData.sharedInstance(TALabel.DEFAULT).setLastEventSessionTime(lastEventSessionTime);
    }

    @Override
    public void updateSessionTime() {
        ThinkingData.sharedInstance(TALabel.DEFAULT).updateSessionTime();
    }

    @Override
    public String getDeviceId() {
        return ThinkingData.sharedInstance(TALabel.DEFAULT).getDeviceId();
    }

    @Override
    public String getDeviceId(String label) {
        return ThinkingData.sharedInstance(TALabel.fromString(label)).getDeviceId();
    }

    @Override
    public String getDistinctId() {
        // The interface calls this a distinct id, but the value returned is the instance's guest
        // id; the labeled overload below does the same.
        return ThinkingData.sharedInstance(TALabel.DEFAULT).getGuestId();
    }

    @Override
    public String getDistinctId(String label) {
        return ThinkingData.sharedInstance(TALabel.fromString(label)).getGuestId();
    }

    @Override
    public String getAccountId() {
        return ThinkingData.sharedInstance(TALabel.DEFAULT).getAccountId();
    }

    @Override
    public String getAccountId(String label) {
        return ThinkingData.sharedInstance(TALabel.fromString(label)).getAccountId();
    }

    @Override
    public void clearSuperProperties() {
        ThinkingData.sharedInstance(TALabel.DEFAULT).clearSuperProperty();
    }

    @Override
    public void clearSuperProperties(String label) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).clearSuperProperty();
    }

    @Override
    public void unsetSuperProperty(String keyName) {
        // This two-string overload takes a single key and is chosen over the varargs overload
        // further down whenever exactly a label and one key are passed, because Java prefers
        // fixed-arity methods.
        ThinkingData.sharedInstance(TALabel.DEFAULT).unsetSuperProperty(keyName);
    }

    @Override
    public void unsetSuperProperty(String label, String keyName) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).unsetSuperProperty(keyName);
    }

    @Override
    public void enableAutoTrack() {
        ThinkingData.sharedInstance(TALabel.DEFAULT).enableAutoTrack();
    }

    @Override
    public void enableAutoTrack(String label) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).enableAutoTrack();
    }

    @Override
    public boolean isUserEnabled() {
        return ThinkingData.sharedInstance(TALabel.DEFAULT).isUserEnabled();
    }

    @Override
    public boolean isUserEnabled(String label) {
        return ThinkingData.sharedInstance(TALabel.fromString(label)).isUserEnabled();
    }

    @Override
    public void userEnable(boolean enable) {
        ThinkingData.sharedInstance(TALabel.DEFAULT).userEnable(enable);
    }

    @Override
    public void userEnable(String label, boolean enable) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).userEnable(enable);
    }

    @Override
    public void logout() {
        ThinkingData.sharedInstance(TALabel.DEFAULT).logout();
    }

    @Override
    public void logout(String label) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).logout();
    }

    @Override
    public void userDelete() {
        ThinkingData.sharedInstance(TALabel.DEFAULT).userDelete();
    }

    @Override
    public void userDelete(String label) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).userDelete();
    }

    @Override
    public void login(String account) {
        ThinkingData.sharedInstance(TALabel.DEFAULT).login(account);
    }

    @Override
    public void login(String label, String account) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).login(account);
    }

    @Override
    public void track(String eventName, String properties) {
        ThinkingData.sharedInstance(TALabel.DEFAULT).track(eventName, properties);
    }

    @Override
    public void track(String label, String eventName, String properties) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).track(eventName, properties);
    }

    @Override
    public void track(String label, String eventName, JSONObject properties) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).track(eventName, properties);
    }

    @Override
    public void trackFirstEvent(String eventName, String properties) {
        ThinkingData.sharedInstance(TALabel.DEFAULT).trackFirstEvent(eventName, properties);
    }

    @Override
    public void trackFirstEvent(String label, String eventName, String properties) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).trackFirstEvent(eventName, properties);
    }

    @Override
    public void trackFirstEvent(String label, String eventName, JSONObject jsonObject) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).trackFirstEvent(eventName, jsonObject);
    }

    @Override
    public void trackUpdatableEvent(String eventName, String eventId, String properties) {
        // The interface passes eventId before properties, while the instance method takes
        // properties before eventId, so the arguments are reordered here and in the labeled string
        // overload below.
        ThinkingData.sharedInstance(TALabel.DEFAULT).trackUpdatableEvent(eventName, properties, eventId);
    }

    @Override
    public void trackUpdatableEvent(String label, String eventName, String eventId, String properties) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).trackUpdatableEvent(eventName, properties, eventId);
    }

    /**
     * In this JSONObject overload the interface order already matches the instance method, so the
     * arguments pass straight through.
     */
    @Override
    public void trackUpdatableEvent(String label, String eventName, JSONObject properties, String eventId) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).trackUpdatableEvent(eventName, properties, eventId);
    }

    @Override
    public void trackOverWritableEvent(String eventName, String eventId, String properties) {
        // Same reordering as trackUpdatableEvent: eventId and properties swap places on the way to
        // the instance.
        ThinkingData.sharedInstance(TALabel.DEFAULT).trackOverWritableEvent(eventName, properties, eventId);
    }

    @Override
    public void trackOverWritableEvent(String label, String eventName, String eventId, String properties) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).trackOverWritableEvent(eventName, properties, eventId);
    }

    @Override
    public void trackOverWritableEvent(String label, String eventName, JSONObject properties, String eventId) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).trackOverWritableEvent(eventName, properties, eventId);
    }

    @Override
    public void setSuperProperties(String properties) {
        ThinkingData.sharedInstance(TALabel.DEFAULT).setSuperProperty(properties);
    }

    @Override
    public void setSuperProperties(String label, String properties) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).setSuperProperty(properties);
    }

    @Override
    public void setSuperProperties(String label, JSONObject properties) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).setSuperProperty(properties);
    }

    @Override
    public JSONObject getSuperProperty(String label) {
        return ThinkingData.sharedInstance(TALabel.fromString(label)).getSuperProperty();
    }

    /**
     * Reached only with zero or two or more keys (or an explicit array), since a single key after
     * the label resolves to the fixed-arity overload above.
     */
    @Override
    public void unsetSuperProperty(String label, String... properties) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).unsetSuperProperty(properties);
    }

    @Override
    public void clearSuperProperty(String label) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).clearSuperProperty();
    }

    @Override
    public void userSet(String properties) {
        ThinkingData.sharedInstance(TALabel.DEFAULT).setUserProperty(properties);
    }

    @Override
    public void userSet(String label, String properties) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).setUserProperty(properties);
    }

    @Override
    public void userSet(String label, JSONObject properties) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).setUserProperty(properties);
    }

    @Override
    public void userSetOnce(String properties) {
        ThinkingData.sharedInstance(TALabel.DEFAULT).setOnceUserProperty(properties);
    }

    @Override
    public void userSetOnce(String label, String properties) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).setOnceUserProperty(properties);
    }

    @Override
    public void userSetOnce(String label, JSONObject properties) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).setOnceUserProperty(properties);
    }

    @Override
    public void userAdd(String properties) {
        ThinkingData.sharedInstance(TALabel.DEFAULT).userAdd(properties);
    }

    @Override
    public void userAdd(String label, String properties) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).userAdd(properties);
    }

    @Override
    public void userAdd(String label, JSONObject properties) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).userAdd(properties);
    }

    @Override
    public void userAppend(String properties) {
        ThinkingData.sharedInstance(TALabel.DEFAULT).userAppend(properties);
    }

    @Override
    public void userAppend(String label, String properties) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).userAppend(properties);
    }

    @Override
    public void userAppend(String label, JSONObject properties) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).userAppend(properties);
    }

    @Override
    public void userUnset(String keyName) {
        // A single key is wrapped in a one-element array because the instance only exposes an
        // array-taking unset.
        ThinkingData.sharedInstance(TALabel.DEFAULT).unsetUserProperty(new String[]{keyName});
    }

    @Override
    public void userUnset(String label, String keyName) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).unsetUserProperty(new String[]{keyName});
    }

    /**
     * As with unsetSuperProperty, a call with exactly one key after the label resolves to the
     * two-string overload above, not to this one.
     */
    @Override
    public void userUnset(String label, String... keyNames) {
        ThinkingData.sharedInstance(TALabel.fromString(label)).unsetUserProperty(keyNames);
    }

    @Override
    public void property(String label, JSONObject jsonObject) {
        // The same JSONObject is written both as user properties and as super properties; the
        // instance is looked up once per call.
        ThinkingData.sharedInstance(TALabel.fromString(label)).setUserProperty(jsonObject);
        ThinkingData.sharedInstance(TALabel.fromString(label)).setSuperProperty(jsonObject);
    }

    @Override
    public void setAttribution(String label, String adjustId, String networkName, String campaignName, String adgroupName, String creativeName, String trackName, String clickLabel) {
        // The remembered network is stored per label, e.g. label "Main" gives the key
        // "attr_network_main".
        String key_name = String.format("%s_%s", "attr_network", label.toLowerCase());
        String value = UserPrefs.getStringForKey(key_name, "");
        // Skips the whole update when a non-empty stored network equals the incoming one, e.g.
        // stored "organic" and networkName "organic" sends nothing; any change, or no stored value
        // yet, falls through.
        if (!TextUtils.isEmpty(value) && value.equals(networkName))
            return;
        // Only a non-empty network is remembered, so an empty networkName never clears the stored
        // one and still lets the other fields through.
        if (!TextUtils.isEmpty(networkName))
        UserPrefs.setStringForKey(key_name, networkName);

        JSONObject properties = new JSONObject();
        try {
            // Only non-empty fields are added, so a partial attribution never overwrites a known
            // user or super property with an empty value.
            if (!TextUtils.isEmpty(adjustId))
                properties.put("adjust_id", adjustId);
            if (!TextUtils.isEmpty(networkName))
                properties.put("ad_network", networkName);
            if (!TextUtils.isEmpty(campaignName))
                properties.put("campaign", campaignName);
            if (!TextUtils.isEmpty(adgroupName))
                properties.put("ad_group", adgroupName);
            if (!TextUtils.isEmpty(creativeName))
                properties.put("creative", creativeName);
            if (!TextUtils.isEmpty(trackName))
                properties.put("track_name", trackName);
            if (!TextUtils.isEmpty(clickLabel))
                properties.put("click_label", clickLabel);

            // If every field is empty, properties is an empty object and is still passed to both
            // setters.
            ThinkingData.sharedInstance(TALabel.fromString(label)).setUserProperty(properties);
            ThinkingData.sharedInstance(TALabel.fromString(label)).setSuperProperty(properties);
        } catch (JSONException e) {
            // A JSONException aborts before either setter runs, so nothing is sent for this
            // attribution; the network was already stored above.
            Log.e("AnalyticsThinkingData", "trackAttribution: " + e);
        }
    }

    /**
     * Kept only to satisfy the interface; it does nothing with its arguments.
     */
    @Override
    @Deprecated
    public void setReYunAttribution(String label, JSONObject ryMap) {

    }

    @Override
    public void trackAdImpression(String label, String networkName, String networkPlacement, String adFormat, String adUnitName, String networkAdUnitId, String adType) {
        // Forwards to the static variant with the five extra ad details as null, which toAdJson
        // leaves out of the event.
        trackAdImpression(label, networkName, networkPlacement, adFormat, adUnitName, networkAdUnitId, adType, null, null, null, null, null);
    }

    /**
     * Static so callers holding the extra creative, DSP and waterfall details can report an
     * impression without an ITA instance.
     */
    public static void trackAdImpression(String label, String networkName, String networkPlacement, String adFormat, String adUnitName, String networkAdUnitId, String adType, String adCreateID, String adCreativeID, String adDspID, String adDspName, String adWaterfallName) {
        JSONObject json = new JSONObject();
        try {
            // Both super properties receive the network name, and they are set before the ad_show
            // event is tracked.
            json.put("last_ad_id", networkName);
            json.put("playing_ad_id", networkName);
        } catch (JSONException e) {
            Log.e("AnalyticsThinkingData", "trackAdImpression: " + e);
        }

        ThinkingData.sharedInstance(TALabel.fromString(label)).setSuperProperty(json);
        ThinkingData.sharedInstance(TALabel.fromString(label)).track("ad_show",
                toAdJson(networkName, networkPlacement, adFormat, adUnitName,
                        networkAdUnitId, adType, adCreateID, adCreativeID, adDspID, adDspName, adWaterfallName)
        );
    }

    @Override
    public void trackAdRevenue(String label, String networkName, String networkPlacement, String adFormat, String adUnitName, String networkAdUnitId, Double valuemicros, String adType) {
        JSONObject json = new JSONObject();
        // Built outside the try so that the revenue key can be added to it and the object is still
        // tracked if that put fails.
        JSONObject adProperties = toAdJson(networkName, networkPlacement, adFormat, adUnitName,
                networkAdUnitId, adType, null, null, null, null, null
        );
        try {
            json.put("last_ad_id", networkName);
            json.put("playing_ad_id", networkName);
            // Converts micros by a factor of 1e-3, e.g. 2500.0 becomes 2.5. valuemicros must not
            // be null: unboxing it throws NullPointerException, which the JSONException catch does
            // not handle. A NaN or infinite result makes put throw JSONException, and the event is
            // then tracked without ad_revenue.
            adProperties.put("ad_revenue", valuemicros * 1e-3);
        } catch (JSONException e) {
            Log.e("AnalyticsThinkingData", "trackAdRevenue: " + e);
        }

        ThinkingData.sharedInstance(TALabel.fromString(label)).setSuperProperty(json);
        // Revenue is tracked under the same ad_show event name as impressions, told apart by the
        // ad_revenue key.
        ThinkingData.sharedInstance(TALabel.fromString(label)).track("ad_show", adProperties);
    }

    @Override
    public void trackAdDidClick(String label, String networkName, String networkPlacement, String adFormat, String adUnitName, String networkAdUnitId, String adType) {
        // Forwards with the five extra ad details as null.
        trackAdDidClick(label, networkName, networkPlacement, adFormat, adUnitName, networkAdUnitId, adType, null, null, null, null, null);
    }

    public static void trackAdDidClick(String label, String networkName, String networkPlacement, String adFormat, String adUnitName, String networkAdUnitId, String adType, String adCreateID, String adCreativeID, String adDspID, String adDspName, String adWaterfallName) {
        // Unlike impressions and closes, clicks leave the last_ad_id and playing_ad_id super
        // properties untouched.
        ThinkingData.sharedInstance(TALabel.fromString(label)).track("ad_click",
                toAdJson(networkName, networkPlacement, adFormat, adUnitName,
                        networkAdUnitId, adType, adCreateID, adCreativeID, adDspID, adDspName, adWaterfallName)
        );
    }

    @Override
    public void trackAdDidClose(String label, String networkName, String networkPlacement, String adFormat, String adUnitName, String networkAdUnitId, String adType) {
        // Forwards with the five extra ad details as null.
        trackAdDidClose(label, networkName, networkPlacement, adFormat, adUnitName, networkAdUnitId, adType, null, null, null, null, null);
    }

    public static void trackAdDidClose(String label, String networkName, String networkPlacement, String adFormat, String adUnitName, String networkAdUnitId, String adType, String adCreateID, String adCreativeID, String adDspID, String adDspName, String adWaterfallName) {
        JSONObject json = new JSONObject();
        try {
            json.put("last_ad_id", networkName);
            json.put("playing_ad_id", networkName);
        } catch (JSONException e) {
            Log.e("AnalyticsThinkingData", "trackAdDidClose: " + e);
        }

        // Sets the same two super properties as an impression, then tracks ad_close.
        ThinkingData.sharedInstance(TALabel.fromString(label)).setSuperProperty(json);
        ThinkingData.sharedInstance(TALabel.fromString(label)).track("ad_close",
                toAdJson(networkName, networkPlacement, adFormat, adUnitName,
                        networkAdUnitId, adType, adCreateID, adCreativeID, adDspID, adDspName, adWaterfallName)
        );
    }

    @Override
    public boolean isOn(String label) {
        return ThinkingData.sharedInstance(TALabel.fromString(label)).isOn();
    }

    /**
     * The first five keys are written unconditionally; org.json drops a key whose value is null,
     * so a null argument simply leaves its key out. The remaining keys are added only for
     * non-empty arguments. The mapping from parameters to keys is fixed here, e.g. networkName
     * goes to ad_id and adUnitName to ad_platform.
     */
    public static JSONObject toAdJson(String networkName, String networkPlacement,
                                      String adFormat, String adUnitName,
                                      String networkAdUnitId, String adType,
                                      String adCreateID, String adCreativeID,
                                      String adDspID, String adDspName,
                                      String adWaterfallName
    ) {
        JSONObject adInfo = new JSONObject();
        try {
            adInfo.put("ad_id", networkName);
            adInfo.put("ad_unit", networkPlacement);
            adInfo.put("ad_type", adFormat);
            adInfo.put("ad_platform", adUnitName);
            adInfo.put("ad_unit_id", networkAdUnitId);
            // adType is expected to be a JSON object string; only its numeric id is stored, e.g.
            // an adType of {"id":3} gives ad_position 3.
            if (!TextUtils.isEmpty(adType))
                adInfo.put("ad_position", getTokenId(adType));
            if (!TextUtils.isEmpty(adCreateID))
                adInfo.put("ad_create_id", adCreateID);
            if (!TextUtils.isEmpty(adCreativeID))
                adInfo.put("ad_review_creative_id", adCreativeID);
            if (!TextUtils.isEmpty(adDspID))
                adInfo.put("ad_dsp_id", adDspID);
            if (!TextUtils.isEmpty(adDspName))
                adInfo.put("ad_dsp_name", adDspName);
            if (!TextUtils.isEmpty(adWaterfallName))
                adInfo.put("ad_waterfall_test_name", adWaterfallName);
        } catch (JSONException e) {
            // A JSONException here returns the partly filled object instead of failing the
            // caller's track call.
            Log.e("AnalyticsThinkingData", "toAdJson: " + e);
        }
        return adInfo;
    }

    /**
     * Parses adType as a JSON object and returns its id as an int. Input that has no id key, such
     * as {"name":"x"}, and input that is not a JSON object, such as "banner" (which is also
     * logged), both return -1. A null adType also fails parsing and returns -1, though toAdJson
     * never passes an empty one.
     */
    public static int getTokenId(String adType) {
        try {
            JSONObject jsonAdType = new JSONObject(adType);
            if (jsonAdType.has("id")) {
                return jsonAdType.getInt("id");
            }
        } catch (JSONException e) {
            Log.e("AnalyticsThinkingData", "getTokenId: " + e);
        }
        return -1;
    }
}
