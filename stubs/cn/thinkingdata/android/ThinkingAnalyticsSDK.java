/*
 * Stand-in for the ThinkingData Android SDK's ThinkingAnalyticsSDK (cn.thinkingdata.android, 2.x
 * API). One instance per app id. It sends nothing: it records each event with the super properties
 * merged under the event's own, keeps the super properties and the user profile as the user_*
 * calls change them, and prints one line per call.
 */
package cn.thinkingdata.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThinkingAnalyticsSDK {
    public enum AutoTrackEventType {
        APP_INSTALL,
        APP_END,
        APP_CRASH
    }

    public interface AutoTrackEventListener {
        JSONObject eventCallback(AutoTrackEventType eventType, JSONObject properties);
    }

    /** A tracked event: its type ("track", "first", "updatable", "overwritable"), name, id and properties. */
    public static final class Event {
        public final String type;
        public final String name;
        public final String eventId;
        public final JSONObject properties;

        Event(String type, String name, String eventId, JSONObject properties) {
            this.type = type;
            this.name = name;
            this.eventId = eventId;
            this.properties = properties;
        }
    }

    /** The instances made by sharedInstance, by app id. */
    public static final Map<String, ThinkingAnalyticsSDK> instances = new HashMap<>();
    public static boolean trackLog;
    public static final List<String> ntpServers = Collections.synchronizedList(new ArrayList<>());

    public final TDConfig config;
    public final List<Event> events = Collections.synchronizedList(new ArrayList<>());
    public final List<AutoTrackEventType> autoTrackTypes = new ArrayList<>();
    public final JSONObject userProperties = new JSONObject();
    public String accountId;
    private final JSONObject mSuperProperties = new JSONObject();
    private final String mDeviceId = UUID.randomUUID().toString();
    private final String mDistinctId = UUID.randomUUID().toString();

    private ThinkingAnalyticsSDK(TDConfig config) {
        this.config = config;
    }

    /**
     * The flag is only stored: print writes every call whatever its value, whereas the SDK uses it
     * to turn its own logging on or off.
     */
    public static void enableTrackLog(boolean enable) {
        trackLog = enable;
    }

    public static ThinkingAnalyticsSDK sharedInstance(TDConfig config) {
        synchronized (instances) {
            ThinkingAnalyticsSDK instance = instances.get(config.appId);
            if (instance == null) {
                instance = new ThinkingAnalyticsSDK(config);
                instances.put(config.appId, instance);
                print("sharedInstance", config.appId + " " + config.serverUrl + " " + config.mode);
            }
            return instance;
        }
    }

    /**
     * Only records the servers; the SDK queries them to correct event times, and no such
     * correction happens here.
     */
    public static void calibrateTimeWithNtp(String... servers) {
        Collections.addAll(ntpServers, servers);
    }

    /** Records the types; an install is tracked at once, through the listener as the SDK does. */
    public void enableAutoTrack(List<AutoTrackEventType> eventTypeList, AutoTrackEventListener listener) {
        autoTrackTypes.addAll(eventTypeList);
        print("enableAutoTrack", eventTypeList.toString());
        if (eventTypeList.contains(AutoTrackEventType.APP_INSTALL)) {
            JSONObject properties = listener.eventCallback(AutoTrackEventType.APP_INSTALL, new JSONObject());
            record("track", "ta_app_install", null, properties);
        }
    }

    public void track(String eventName) {
        record("track", eventName, null, null);
    }

    public void track(String eventName, JSONObject properties) {
        record("track", eventName, null, properties);
    }

    public void track(ThinkingAnalyticsEvent event) {
        record(event.type, event.name, event.eventId, event.properties);
    }

    public synchronized void setSuperProperties(JSONObject superProperties) {
        merge(mSuperProperties, superProperties);
    }

    public synchronized void unsetSuperProperty(String superPropertyName) {
        mSuperProperties.remove(superPropertyName);
    }

    public synchronized void clearSuperProperties() {
        for (String key : keys(mSuperProperties)) {
            mSuperProperties.remove(key);
        }
    }

    public synchronized JSONObject getSuperProperties() {
        JSONObject copy = new JSONObject();
        merge(copy, mSuperProperties);
        return copy;
    }

    public TDPresetProperties getPresetProperties() {
        return new TDPresetProperties(mDeviceId);
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getDistinctId() {
        return mDistinctId;
    }

    public void login(String loginId) {
        accountId = loginId;
        print("login", loginId);
    }

    public void logout() {
        accountId = null;
        print("logout", "");
    }

    public synchronized void user_set(JSONObject properties) {
        merge(userProperties, properties);
        print("user_set", String.valueOf(properties));
    }

    public synchronized void user_setOnce(JSONObject properties) {
        for (String key : keys(properties)) {
            if (!userProperties.has(key)) {
                put(userProperties, key, properties.opt(key));
            }
        }
        print("user_setOnce", String.valueOf(properties));
    }

    public synchronized void user_add(JSONObject properties) {
        for (String key : keys(properties)) {
            put(userProperties, key, userProperties.optDouble(key, 0) + properties.optDouble(key, 0));
        }
        print("user_add", String.valueOf(properties));
    }

    public synchronized void user_append(JSONObject properties) {
        for (String key : keys(properties)) {
            JSONArray list = userProperties.optJSONArray(key);
            if (list == null) {
                list = new JSONArray();
                put(userProperties, key, list);
            }
            JSONArray added = properties.optJSONArray(key);
            for (int i = 0; added != null && i < added.length(); i++) {
                list.put(added.opt(i));
            }
        }
        print("user_append", String.valueOf(properties));
    }

    public synchronized void user_unset(String... properties) {
        for (String key : properties) {
            userProperties.remove(key);
        }
        print("user_unset", String.join(",", properties));
    }

    public synchronized void user_delete() {
        for (String key : keys(userProperties)) {
            userProperties.remove(key);
        }
        print("user_delete", "");
    }

    private synchronized void record(String type, String name, String eventId, JSONObject properties) {
        JSONObject merged = getSuperProperties();
        merge(merged, properties);
        events.add(new Event(type, name, eventId, merged));
        print(type, name + (eventId == null ? "" : " " + eventId) + " " + merged);
    }

    private static void merge(JSONObject into, JSONObject from) {
        for (String key : keys(from)) {
            put(into, key, from.opt(key));
        }
    }

    private static List<String> keys(JSONObject json) {
        List<String> keys = new ArrayList<>();
        if (json != null) {
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                keys.add(it.next());
            }
        }
        return keys;
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void print(String call, String what) {
        System.out.println("ThinkingData " + call + " " + what);
    }
}
