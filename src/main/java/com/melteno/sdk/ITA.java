/*
 * Declares the analytics calls the game can make: identity, login and logout, user property
 * updates, super properties, event tracking and ad events. Most calls come in pairs, one on the
 * default instance and one taking a label first. Properties come as a String or, only in the
 * labelled forms, as a JSONObject. Session timing is exposed as plain getters and setters plus
 * updateSessionTime.
 */
package com.melteno.sdk;

import org.json.JSONObject;

/**
 * ThinkingData (TA) analytics as the game calls it. Methods without a label act on the default
 * instance; the others name the instance by its label.
 */
public interface ITA {
    boolean isInitialized();

    boolean isInitialized(String label);

    long getSessionTime();

    void setSessionTime(long sessionTime);

    long getLastEventSessionTime();

    void setLastEventSessionTime(long lastEventSessionTime);

    void updateSessionTime();

    String getDeviceId();

    String getDeviceId(String label);

    String getDistinctId();

    String getDistinctId(String label);

    String getAccountId();

    String getAccountId(String label);

    void clearSuperProperties();

    void clearSuperProperties(String label);

    void unsetSuperProperty(String keyName);

    void unsetSuperProperty(String label, String keyName);

    void enableAutoTrack();

    void enableAutoTrack(String label);

    boolean isUserEnabled();

    boolean isUserEnabled(String label);

    void userEnable(boolean enable);

    void userEnable(String label, boolean enable);

    void logout();

    void logout(String label);

    void userDelete();

    void userDelete(String label);

    void login(String account);

    void login(String label, String account);

    void track(String eventName, String properties);

    void track(String label, String eventName, String properties);

    void track(String label, String eventName, JSONObject properties);

    void trackFirstEvent(String eventName, String properties);

    void trackFirstEvent(String label, String eventName, String properties);

    void trackFirstEvent(String label, String eventName, JSONObject jsonObject);

    void trackUpdatableEvent(String eventName, String eventId, String properties);

    void trackUpdatableEvent(String label, String eventName, String eventId, String properties);

    /**
     * Unlike the String forms, this JSONObject form takes eventId last, after the properties.
     */
    void trackUpdatableEvent(String label, String eventName, JSONObject properties, String eventId);

    void trackOverWritableEvent(String eventName, String eventId, String properties);

    void trackOverWritableEvent(String label, String eventName, String eventId, String properties);

    /**
     * Same order as the updatable form: eventId comes after the JSONObject properties here.
     */
    void trackOverWritableEvent(String label, String eventName, JSONObject properties, String eventId);

    void setSuperProperties(String properties);

    void setSuperProperties(String label, String properties);

    void setSuperProperties(String label, JSONObject properties);

    /**
     * Only a labelled form exists; there is no getter for the default instance.
     */
    JSONObject getSuperProperty(String label);

    /**
     * Java prefers the fixed-arity overloads, so one string picks unsetSuperProperty(keyName) and
     * two pick unsetSuperProperty(label, keyName); this form is reached only with three or more
     * strings or an explicit array.
     */
    void unsetSuperProperty(String label, String... properties);

    void clearSuperProperty(String label);

    void userSet(String properties);

    void userSet(String label, String properties);

    void userSet(String label, JSONObject properties);

    void userSetOnce(String properties);

    void userSetOnce(String label, String properties);

    void userSetOnce(String label, JSONObject properties);

    void userAdd(String properties);

    void userAdd(String label, String properties);

    void userAdd(String label, JSONObject properties);

    void userAppend(String properties);

    void userAppend(String label, String properties);

    void userAppend(String label, JSONObject properties);

    void userUnset(String keyName);

    void userUnset(String label, String keyName);

    /**
     * As with unsetSuperProperty, one or two strings resolve to the fixed-arity forms; this
     * varargs form needs three or more strings or an explicit array.
     */
    void userUnset(String label, String... keyNames);

    void property(String label, JSONObject jsonObject);

    void setAttribution(String label, String adjustId, String networkName, String campaignName, String adgroupName, String creativeName, String trackName, String clickLabel);

    void setReYunAttribution(String label, JSONObject ryMap);

    void trackAdImpression(String label, String networkName, String networkPlacement, String adFormat, String adUnitName, String networkAdUnitId, String adType);

    /**
     * valuemicros is a boxed Double, so callers may pass null.
     */
    void trackAdRevenue(String label, String networkName, String networkPlacement, String adFormat, String adUnitName, String networkAdUnitId, Double valuemicros, String adType);

    void trackAdDidClick(String label, String networkName, String networkPlacement, String adFormat, String adUnitName, String networkAdUnitId, String adType);

    void trackAdDidClose(String label, String networkName, String networkPlacement, String adFormat, String adUnitName, String networkAdUnitId, String adType);

    boolean isOn(String label);
}
