/*
 * Wraps the ThinkingData analytics SDK behind AnalyticsBase. It builds label-prefixed preference
 * keys, creates the SDK instance once a config is stored and tracking is on, and forwards events
 * and user and super properties to it. Public calls check isOn() on the caller's thread and then
 * do their work inside AppContext.run, where a null SDK instance turns the call into a no-op.
 * Foreground time between activity resume and pause is added to two counters in UserPrefs: total
 * session time and time since the last event. Both counters are pushed as super properties, and
 * each tracked event resets the second counter to 0. isOn() decides once per player whether
 * tracking is sampled in.
 */
package com.melteno.analytics.thinkingdata;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import cn.thinkingdata.android.TDConfig;
import cn.thinkingdata.android.TDFirstEvent;
import cn.thinkingdata.android.TDOverWritableEvent;
import cn.thinkingdata.android.TDPresetProperties;
import cn.thinkingdata.android.TDUpdatableEvent;
import cn.thinkingdata.android.ThinkingAnalyticsSDK;

import com.melteno.analytics.base.AnalyticsBase;
import com.melteno.common.ActivityLifecycleCallbacks;
import com.melteno.common.AppContext;
import com.melteno.common.Log;
import com.zenbevio.melteno.UserPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsThinkingData extends AnalyticsBase {

    public static final String TAG = "AnalyticsThinkingData";
    public static final String DAILY_OPEN_TIMES = "daily_open_times";
    /**
     * Base names for preference keys; the constructor prefixes them with the label so each label
     * keeps its own stored values.
     */
    private static final String SESSION_TIME_KEY = "current_session_time";
    private static final String LAST_EVENT_SESSION_TIME_KEY = "last_event_session_time";
    private static final String TA_USER_ENABLED_KEY = "TA_USER_ENABLED";
    private static final String TA_ACCOUNT_ID_KEY = "ta_account_id";
    private static final String TA_RAND_KEY = "TA_RAND";
    /**
     * Super property names cleared at every SDK setup, before the base super properties are sent.
     */
    private static final String LAST_AD_ID = "last_ad_id";
    private static final String PLAYING_AD_ID = "playing_ad_id";
    private static final String VERSION_CODE = "version_code";
    private static final String COUNTRY_CODE = "country_code";
    private static final String BUNDLE_ID = "#bundle_id";
    /**
     * Super property names for the counters, in seconds; they hold the same text as the preference
     * base names but are used unprefixed.
     */
    private static final String SESSION_TIME = "current_session_time";
    private static final String LAST_EVENT_SESSION_TIME = "last_event_session_time";
    /**
     * Label-prefixed preference keys filled by the constructor; a label whose toString is "A"
     * turns TA_RAND into "A_TA_RAND".
     */
    private String mSession_time_key = "";
    private String mLast_event_session_time_key = "";
    private String mTa_user_enabled_key = "";
    private String mTa_account_id_key = "";
    private String mTa_rand_key = "";
    /**
     * Set only at the end of a successful initThinkingData, after mInstance exists.
     */
    private boolean mIsInitialized = false;
    /**
     * Keeps enableAutoTrack from registering the SDK callback more than once.
     */
    private boolean mIsAutoTracked = false;
    private boolean mIsLifecycleRegistered = false;
    /**
     * Cached on/off decision; null means undecided, and isOn or userEnable fills it in.
     */
    private Boolean mIsOn = null;
    /**
     * nanoTime mark of the last resume or of the last counted interval; 0 means no resume has been
     * seen, so updateSessionTime adds nothing.
     */
    private long mLastTimeNanos = 0;
    /**
     * Stored by the first public init call only; later configs are ignored.
     */
    private ThinkingDataConfig mConfig = null;
    private ThinkingDataListener mListener = null;
    /**
     * Null until setup succeeds; every SDK call checks it and does nothing while it is null.
     */
    private ThinkingAnalyticsSDK mInstance = null;

    /**
     * The DEFAULT label keeps the base key names; any other label prepends its toString plus an
     * underscore, so separate instances store separate session times, opt-in flags, account ids
     * and sampling marks.
     */
    public AnalyticsThinkingData(TALabel label) {
        String label_key = label == TALabel.DEFAULT ? "" : String.format("%s_", label.toString());
        mSession_time_key = String
                .format("%s%s", label_key, SESSION_TIME_KEY);
        mLast_event_session_time_key = String
                .format("%s%s", label_key, LAST_EVENT_SESSION_TIME_KEY);
        mTa_user_enabled_key = String.format("%s%s", label_key, TA_USER_ENABLED_KEY);
        mTa_account_id_key = String.format("%s%s", label_key, TA_ACCOUNT_ID_KEY);
        mTa_rand_key = String.format("%s%s", label_key, TA_RAND_KEY);
    }

    /**
     * True only when setup finished and tracking is currently on; userEnable can still turn
     * tracking off afterwards.
     */
    public boolean isInitialized() {
        return mIsInitialized && isOn();
    }

    /**
     * Only the first call stores config and listener, even when that first setup returned early;
     * later retries go through the private init with the stored config.
     */
    public void init(ThinkingDataConfig config, ThinkingDataListener listener) {
        if (mConfig == null) {
            mConfig = config;
            mListener = listener;
            init();
        }
    }

    /**
     * Retries setup with the stored config; userEnable uses this after the user turns tracking on.
     */
    private void init() {
        if (!mIsInitialized && mConfig != null) {
            initThinkingData();
        }
    }

    /**
     * Registers the lifecycle hooks once, before the isOn check, so session time keeps accumulating
     * even while tracking is off or the SDK is not yet created; a retried init does not add more.
     */
    private void initThinkingData() {
        // Without a context, neither the hooks nor the SDK can be set up; mConfig stays stored, so
        // a later userEnable can retry.
        if (AppContext.getContext() == null) {
            return;
        }
        if (!mIsLifecycleRegistered) {
            mIsLifecycleRegistered = true;
            ((Application) AppContext.getContext()).registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
                @Override
                public void onActivityResumed(Activity activity) {
                    mLastTimeNanos = System.nanoTime();
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    updateSessionTime();
                }

            });
        }

        //check isOn()
        if (!isOn()) {
            return;
        }
        // A missing app id or server url makes debug builds throw; other builds log it and leave
        // mInstance null, so every later call is a no-op.
        if (TextUtils.isEmpty(mConfig.getAppId()) || TextUtils.isEmpty(mConfig.getServerUrl())) {
            if (isDebug()) {
                throw new RuntimeException("TA AppId or ServerUrl is null");
            } else {
                Log.e(TAG + " TA AppId or ServerUrl is null");
                return;
            }
        }

        TDConfig config = TDConfig.getInstance(AppContext.getContext(), mConfig.getAppId(), mConfig.getServerUrl());
        config.setMode(isDebug() ? TDConfig.ModeEnum.DEBUG : TDConfig.ModeEnum.NORMAL);
        ThinkingAnalyticsSDK.enableTrackLog(isLog());
        // Debug mode follows isDebug and SDK logging follows isLog; from here on the run-wrapped
        // setters below see a live instance.
        mInstance = ThinkingAnalyticsSDK.sharedInstance(config);

        // Ad ids left over from an earlier run are removed before the base super properties are
        // set.
        unsetSuperProperty(LAST_AD_ID, PLAYING_AD_ID);
        JSONObject json = new JSONObject();
        // If one put fails, for example the package lookup, the rest of the block is skipped, but
        // whatever was already put is still sent below.
        try {
            json.put(VERSION_CODE, AppContext.getContext().getPackageManager().getPackageInfo(AppContext.getContext().getPackageName(), 0).versionCode);
            // Counters are stored in milliseconds and sent as whole seconds, so 61500 ms becomes
            // 61.
            json.put(SESSION_TIME, getSessionTime() / 1000);
            json.put(LAST_EVENT_SESSION_TIME, getLastEventSessionTime() / 1000);
            json.put(DAILY_OPEN_TIMES, mConfig.getAppOpenTime());
            json.put(COUNTRY_CODE, mConfig.getCountryCode());
            if (!TextUtils.isEmpty(mConfig.getBundleId())) {
                json.put(BUNDLE_ID, mConfig.getBundleId());
            }
        } catch (Exception ex) {
            Log.e(TAG + " init setSuperProps fail: " + ex.getLocalizedMessage());
        }
        setSuperProperty(json);
        ThinkingAnalyticsSDK.calibrateTimeWithNtp("time.apple.com");
        // Set before the auto-track call, because enableAutoTrack requires mIsInitialized.
        mIsInitialized = true;
        // Auto tracking is enabled here only when a country code is configured.
        if (!mConfig.getCountryCode().isEmpty()) {
            enableAutoTrack();
        }

        if (isLog()) {
            Log.i(TAG + " init finished");
        }
    }

    /**
     * Total foreground milliseconds under this label's key, or 0 if nothing is stored.
     */
    public long getSessionTime() {
        return UserPrefs.getLongForKey(mSession_time_key, 0);
    }

    /**
     * Always persists the value; once the SDK exists it also refreshes the seconds super property,
     * and before that the stored value is sent at setup.
     */
    public void setSessionTime(long session_time) {
        UserPrefs.setLongForKey(mSession_time_key, session_time);
        if (mInstance != null) {
            JSONObject json = new JSONObject();
            try {
                json.put(SESSION_TIME, getSessionTime() / 1000);
                mInstance.setSuperProperties(json);
            } catch (JSONException ex) {
                Log.e(TAG + " setSessionTime error: " + ex.getLocalizedMessage());
            }
        }
    }

    /**
     * Foreground milliseconds since the last tracked event, or 0 if nothing is stored.
     */
    public long getLastEventSessionTime() {
        return UserPrefs.getLongForKey(mLast_event_session_time_key, 0);
    }

    /**
     * Persists the value and, once the SDK exists, refreshes its seconds super property; tracking
     * calls pass 0 here right after sending an event.
     */
    public void setLastEventSessionTime(long last_event_session_time) {
        UserPrefs.setLongForKey(mLast_event_session_time_key, last_event_session_time);
        if (mInstance != null) {
            JSONObject json = new JSONObject();
            try {
                json.put(LAST_EVENT_SESSION_TIME, getLastEventSessionTime() / 1000);
                mInstance.setSuperProperties(json);
            } catch (JSONException ex) {
                Log.e(TAG + " setLastEventSessionTime error: " + ex.getLocalizedMessage());
            }
        }
    }

    /**
     * Adds the foreground time since the mark to both counters and moves the mark forward, so
     * pause and event tracking never count the same interval twice. For example, with a resume at
     * t, an event at t+2.5s adds 2500 ms and moves the mark. A pause at t+3.2s sees only 700 ms,
     * skips it and leaves the mark, and the next resume resets the mark, so those 700 ms are
     * dropped.
     */
    public void updateSessionTime() {
        // No resume has been seen, so there is no start point to measure from.
        if (mLastTimeNanos == 0) {
            return;
        }
        long curTimeNanos = System.nanoTime();
        long elapsedNanos = curTimeNanos - mLastTimeNanos;
        long elapsedMillis = TimeUnit.MILLISECONDS.convert(elapsedNanos, TimeUnit.NANOSECONDS);
        if (elapsedMillis < 1000) {// less than 1s cannot fulfill session time
            return;
        }
        setSessionTime(getSessionTime() + elapsedMillis);
        setLastEventSessionTime(getLastEventSessionTime() + elapsedMillis);
        // The mark moves only after a counted interval, so a sub-second remainder stays in the
        // next measurement.
        mLastTimeNanos = curTimeNanos;
    }

    /**
     * Turns on the SDK's install, end and crash events at most once; reached from setup when a
     * country code is set, and from userEnable.
     */
    public void enableAutoTrack() {
        if (!mIsAutoTracked && mIsInitialized && isOn()) {
            mIsAutoTracked = true;

            List<ThinkingAnalyticsSDK.AutoTrackEventType> eventTypeList = new ArrayList<ThinkingAnalyticsSDK.AutoTrackEventType>();
            eventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_INSTALL);
            eventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_END);
            eventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_CRASH);

            if (mInstance != null) {
                // Runs for each auto event and returns the properties to send: it brings the
                // counters up to date, adds them in seconds, resets the since-last-event counter
                // as manual tracking does, and returns null if a put fails.
                mInstance.enableAutoTrack(eventTypeList, (eventName, properties) -> {
                    if (isLog()) {
                        Log.i(TAG + " enableAutoTrack finished");
                    }

                    updateSessionTime();
                    try {
                        properties.put(SESSION_TIME, getSessionTime() / 1000);
                        properties.put(LAST_EVENT_SESSION_TIME, getLastEventSessionTime() / 1000);
                        setLastEventSessionTime(0);
                        return properties;
                    } catch (JSONException ex) {
                        Log.e(TAG + " enableAutoTrack fail: " + ex.getLocalizedMessage());
                        return null;
                    }
                });
            }
        }
    }

    /**
     * Defaults to true when no choice is stored.
     */
    public boolean isUserEnabled() {
        return UserPrefs.getBoolForKey(mTa_user_enabled_key, true);
    }

    /**
     * Stores the choice and caches it in mIsOn. Turning tracking on retries setup and auto
     * tracking; turning it off only stops the calls that check isOn and leaves the SDK instance
     * and its auto tracking in place.
     */
    public void userEnable(boolean is_on) {
        AppContext.run(() -> {
            mIsOn = is_on;
            UserPrefs.setBoolForKey(mTa_user_enabled_key, mIsOn);
            if (mIsOn) {
                init();
                enableAutoTrack();
            }
        });
    }

    /**
     * The listener may rewrite or replace params, and a null result tracks the event with no
     * properties. Session time is updated first, so the super properties sent with the event
     * include time up to now; afterwards the since-last-event counter is reset to 0.
     */
    @Override
    public void track(String event_name, JSONObject params) {
        if (!isOn()) {
            return;
        }
        AppContext.run(() -> {
            if (mInstance != null) {
                JSONObject data = params;
                if (mListener != null) {
                    data = mListener.onWillTrackEvent(event_name, data);
                }
                updateSessionTime();
                if (data != null) {
                    mInstance.track(event_name, data);
                } else {
                    mInstance.track(event_name);
                }

                setLastEventSessionTime(0);
                if (isLog()) {
                    Log.i(TAG + " track finished: " + event_name + " " + data);
                }
            }
        });
    }

    /**
     * Null, or a string of two characters or fewer such as "" or "{}", is sent as an empty object;
     * a longer string must parse as a JSON object, otherwise the event is logged and dropped.
     */
    public void track(String event_name, String params_string) {
        if (!isOn()) {
            return;
        }
        if (params_string != null && params_string.length() > 2) {
            try {
                track(event_name, new JSONObject(params_string));
            } catch (JSONException ex) {
                Log.e(TAG + " track stringToJson fail: " + ex.getLocalizedMessage());
            }
        } else {
            track(event_name, new JSONObject());
        }
    }

    /**
     * Same flow as track, but the event is wrapped as a TDFirstEvent and the listener hook is not
     * called.
     */
    public void trackFirstEvent(String event_name, JSONObject params) {
        if (!isOn()) {
            return;
        }
        AppContext.run(() -> {
            if (mInstance != null) {
                updateSessionTime();
                mInstance.track(new TDFirstEvent(event_name, params));

                setLastEventSessionTime(0);
                if (isLog()) {
                    Log.i(TAG + " trackFirstEvent finished: " + event_name + " " + params);
                }
            }
        });
    }

    /**
     * Uses the same string rule as the string overload of track.
     */
    public void trackFirstEvent(String event_name, String params_string) {
        if (!isOn()) {
            return;
        }
        if (params_string != null && params_string.length() > 2) {
            try {
                trackFirstEvent(event_name, new JSONObject(params_string));
            } catch (JSONException ex) {
                Log.e(TAG + " trackFirstEvent stringToJson fail: " + ex.getLocalizedMessage());
            }
        } else {
            trackFirstEvent(event_name, new JSONObject());
        }
    }

    /**
     * Same flow as track, but the event is wrapped with event_id as a TDUpdatableEvent and the
     * listener hook is skipped.
     */
    public void trackUpdatableEvent(String event_name, JSONObject params, String event_id) {
        if (!isOn()) {
            return;
        }
        AppContext.run(() -> {
            if (mInstance != null) {
                updateSessionTime();
                mInstance.track(new TDUpdatableEvent(event_name, params, event_id));

                setLastEventSessionTime(0);
                if (isLog()) {
                    Log.i(TAG + " trackUpdatableEvent finished: " + event_name + " " + params);
                }
            }
        });
    }

    /**
     * Uses the same string rule as the string overload of track; event_id is passed through
     * unchanged.
     */
    public void trackUpdatableEvent(String event_name, String params_string, String event_id) {
        if (!isOn()) {
            return;
        }
        if (params_string != null && params_string.length() > 2) {
            try {
                trackUpdatableEvent(event_name, new JSONObject(params_string), event_id);
            } catch (JSONException ex) {
                Log.e(TAG + " trackUpdatableEvent stringToJson fail: " + ex.getLocalizedMessage());
            }
        } else {
            trackUpdatableEvent(event_name, new JSONObject(), event_id);
        }
    }

    /**
     * Same flow as track, but the event is wrapped with event_id as a TDOverWritableEvent and the
     * listener hook is skipped.
     */
    public void trackOverWritableEvent(String event_name, JSONObject params, String event_id) {
        if (!isOn()) {
            return;
        }
        AppContext.run(() -> {
            if (mInstance != null) {
                updateSessionTime();
                mInstance.track(new TDOverWritableEvent(event_name, params, event_id));

                setLastEventSessionTime(0);
                if (isLog()) {
                    Log.i(TAG + " trackOverWritableEvent finished: " + event_name + " " + params);
                }
            }
        });
    }

    /**
     * Uses the same string rule as the string overload of track; event_id is passed through
     * unchanged.
     */
    public void trackOverWritableEvent(String event_name, String params_string, String event_id) {
        if (!isOn()) {
            return;
        }
        if (params_string != null && params_string.length() > 2) {
            try {
                trackOverWritableEvent(event_name, new JSONObject(params_string), event_id);
            } catch (JSONException ex) {
                Log.e(TAG + " trackOverWritableEvent stringToJson fail: " + ex.getLocalizedMessage());
            }
        } else {
            trackOverWritableEvent(event_name, new JSONObject(), event_id);
        }
    }

    /**
     * This backend does no exception or crash-key reporting; these overrides do nothing.
     */
    @Override
    @Deprecated
    public void recordException(String message) {
    }

    @Override
    @Deprecated
    public void recordException(Throwable e) {
    }

    @Override
    @Deprecated
    public void setCrashlyticsCustomKey(String key, String value) {
    }

    /**
     * Returns null before setup.
     */
    private TDPresetProperties getPresetProperty() {
        if (mInstance == null) return null;
        return mInstance.getPresetProperties();
    }

    /**
     * User property writes leave the session counters alone and are dropped while tracking is off
     * or before setup.
     */
    @Override
    public void setUserProperty(JSONObject props) {
        if (!isOn()) {
            return;
        }
        AppContext.run(() -> {
            if (mInstance != null) {
                mInstance.user_set(props);
                if (isLog()) {
                    Log.i(TAG + " setUserProperty finished: " + props);
                }
            }
        });
    }

    /**
     * Unlike the event overloads, the string is parsed as given, so "" or a non-object string is
     * logged and dropped.
     */
    public void setUserProperty(String props_string) {
        if (!isOn()) {
            return;
        }
        try {
            setUserProperty(new JSONObject(props_string));
        } catch (JSONException ex) {
            Log.e(TAG + " setUserProperty stringToJson fail: " + ex.getLocalizedMessage());
        }
    }

    /**
     * Reading user properties is not supported here; this always returns null.
     */
    @Override
    @Deprecated
    public JSONObject getUserProperty() {
        return null;
    }

    @Override
    @Deprecated
    public void clearUserProperty() {
    }

    /**
     * Passes props to the SDK's user_add under the same off and before-setup rules as
     * setUserProperty.
     */
    public void userAdd(JSONObject props) {
        if (!isOn()) {
            return;
        }
        AppContext.run(() -> {
            if (mInstance != null) {
                mInstance.user_add(props);
                if (isLog()) {
                    Log.i(TAG + " userAdd finished: " + props);
                }
            }
        });
    }

    /**
     * Parses the string as given; text that is not an object is logged and dropped.
     */
    public void userAdd(String props_string) {
        if (!isOn()) {
            return;
        }
        try {
            userAdd(new JSONObject(props_string));
        } catch (JSONException ex) {
            Log.e(TAG + " userAdd stringToJson fail: " + ex.getLocalizedMessage());
        }
    }

    /**
     * The keys are passed together in one SDK user_unset call.
     */
    @Override
    public void unsetUserProperty(String... keys) {
        if (!isOn()) {
            return;
        }
        AppContext.run(() -> {
            if (mInstance != null) {
                mInstance.user_unset(keys);
                if (isLog()) {
                    Log.i(TAG + " unsetUserProperty finished: " + Arrays.toString(keys));
                }
            }
        });
    }

    /**
     * Expects a JSON array of key names; an empty array makes no call, and text that is not an
     * array is logged and dropped.
     */
    public void unsetUserProperty(String keys_json_array_string) {
        if (!isOn()) {
            return;
        }
        try {
            JSONArray keys = new JSONArray(keys_json_array_string);
            List<String> keyList = new ArrayList<>();
            for (int i = 0; i < keys.length(); i++) {
                keyList.add(keys.getString(i));
            }
            if (!keyList.isEmpty()) {
                unsetUserProperty(keyList.toArray(new String[0]));
            }
        } catch (JSONException ex) {
            Log.e(TAG + " unsetUserProperty stringToJson fail: " + ex.getLocalizedMessage());
        }
    }

    /**
     * Passes props to the SDK's user_append under the same rules as the other user writes.
     */
    public void userAppend(JSONObject props) {
        if (!isOn()) {
            return;
        }
        AppContext.run(() -> {
            if (mInstance != null) {
                mInstance.user_append(props);
                if (isLog()) {
                    Log.i(TAG + " userAppend finished: " + props);
                }
            }
        });
    }

    /**
     * Parses the string as given; text that is not an object is logged and dropped.
     */
    public void userAppend(String props_string) {
        if (!isOn()) {
            return;
        }
        try {
            userAppend(new JSONObject(props_string));
        } catch (JSONException ex) {
            Log.e(TAG + " userAppend stringToJson fail: " + ex.getLocalizedMessage());
        }
    }

    /**
     * Passes props to the SDK's user_setOnce under the same rules as the other user writes.
     */
    @Override
    public void setOnceUserProperty(JSONObject props) {
        if (!isOn()) {
            return;
        }
        AppContext.run(() -> {
            if (mInstance != null) {
                mInstance.user_setOnce(props);
                if (isLog()) {
                    Log.i(TAG + " setOnceUserProperty finished: " + props);
                }
            }
        });
    }

    /**
     * Parses the string as given; text that is not an object is logged and dropped.
     */
    public void setOnceUserProperty(String props_string) {
        if (!isOn()) {
            return;
        }
        try {
            setOnceUserProperty(new JSONObject(props_string));
        } catch (JSONException ex) {
            Log.e(TAG + " setOnceUserProperty stringToJson fail: " + ex.getLocalizedMessage());
        }
    }

    /**
     * Reads directly on the caller's thread rather than through AppContext.run; returns null
     * before setup.
     */
    @Override
    public JSONObject getSuperProperty() {
        if (mInstance == null) return null;
        return mInstance.getSuperProperties();
    }

    /**
     * Super property calls skip the isOn check, so they still apply while tracking is off, as long
     * as the SDK exists.
     */
    @Override
    public void setSuperProperty(JSONObject props) {
        AppContext.run(() -> {
            if (mInstance != null) {
                mInstance.setSuperProperties(props);
                if (isLog()) {
                    Log.i(TAG + " setSuperProperty finished: " + props);
                }
            }
        });
    }

    /**
     * Parses the string as given; text that is not an object is logged and dropped.
     */
    public void setSuperProperty(String props_string) {
        try {
            setSuperProperty(new JSONObject(props_string));
        } catch (JSONException ex) {
            Log.e(TAG + " setSuperProperty stringToJson fail: " + ex.getLocalizedMessage());
        }
    }

    /**
     * Removes the keys one at a time, logging each one; does nothing before setup.
     */
    @Override
    public void unsetSuperProperty(String... keys) {
        AppContext.run(() -> {
            if (mInstance != null) {
                for (String key : keys) {
                    mInstance.unsetSuperProperty(key);
                    if (isLog()) {
                        Log.i(TAG + " unsetSuperProperty finished: " + key);
                    }
                }
            }
        });
    }

    /**
     * Removes all super properties, including the session counters, until the next counter update
     * sets them again.
     */
    @Override
    public void clearSuperProperty() {
        AppContext.run(() -> {
            if (mInstance != null) {
                mInstance.clearSuperProperties();
                if (isLog()) {
                    Log.i(TAG + " clearSuperProperty finished");
                }
            }
        });
    }

    /**
     * Returns an empty string instead of null before setup or when the SDK has no id.
     */
    @Override
    public String getDeviceId() {
        return (mInstance == null || mInstance.getDeviceId() == null) ? "" : mInstance.getDeviceId();
    }

    /**
     * Read from preferences, so it survives restarts and is available before setup; login writes
     * it and logout clears it.
     */
    @Override
    public String getAccountId() {
        return UserPrefs.getStringForKey(mTa_account_id_key, "");
    }

    @Override
    public String getGuestId() {
        return (mInstance == null || mInstance.getDistinctId() == null) ? "" : mInstance.getDistinctId();
    }

    /**
     * An empty account id is ignored. The listener is notified and the id stored only after the
     * SDK login call.
     */
    @Override
    public void login(String account_id) {
        if (!isOn()) {
            return;
        }
        AppContext.run(() -> {
            if (mInstance != null && !account_id.isEmpty()) {
                mInstance.login(account_id);
                if (isLog()) {
                    Log.i(TAG + " login finished: " + account_id);
                }
                if (mListener != null) {
                    mListener.onLoggedIn(account_id);
                }
                UserPrefs.setStringForKey(mTa_account_id_key, account_id);
            }
        });
    }

    /**
     * Clears the stored account id only when the SDK exists and tracking is on.
     */
    @Override
    public void logout() {
        if (!isOn()) {
            return;
        }
        AppContext.run(() -> {
            if (mInstance != null) {
                mInstance.logout();
                if (isLog()) {
                    Log.i(TAG + " logout finished");
                }
                if (mListener != null) {
                    mListener.onLoggedOut();
                }
                UserPrefs.setStringForKey(mTa_account_id_key, "");
            }
        });
    }

    /**
     * Passes through to the SDK's user_delete while tracking is on and the SDK exists.
     */
    public void userDelete() {
        if (!isOn()) {
            return;
        }
        AppContext.run(() -> {
            if (mInstance != null) {
                mInstance.user_delete();
                if (isLog()) {
                    Log.i(TAG + " userDelete finished");
                }
            }
        });
    }

    /**
     * Checks run in order: the cached value, then a stored user choice, then a one-time sampling
     * draw for players never sampled, then the listener, which counts as true when absent.
     * synchronized, so two concurrent first calls cannot both run the draw.
     */
    public synchronized boolean isOn() {
        if (mIsOn == null) {
            // A stored user setting takes priority
            if (UserPrefs.contains(mTa_user_enabled_key)) {
                mIsOn = isUserEnabled();
                return mIsOn;
            }

            // Rate only applies for new players
            if (!UserPrefs.contains(mTa_rand_key)) {
                // The mark is written before the draw, so each player is drawn at most once. A
                // player who passes the draw has nothing else stored, so on later starts the
                // decision falls through to the listener.
                UserPrefs.setBoolForKey(mTa_rand_key, true);

                // The player is kept when nextInt(100) < rate, so a rate of 30 keeps about 30 in
                // 100 players, 100 skips the draw, and 0 drops everyone. If mConfig is still null,
                // the mark is set without a draw, so that player is kept.
                if (mConfig != null && mConfig.getRate() != 100
                        && !(new Random().nextInt(100) < mConfig.getRate())) {
                    // A failed draw is saved as the user choice, so it wins on every later start
                    // unless userEnable changes it.
                    mIsOn = false;
                    UserPrefs.setBoolForKey(mTa_user_enabled_key, false);
                    return mIsOn;
                }
            }

            // This result is not cached, so the listener is asked on every call until a user
            // choice or a failed draw sets mIsOn.
            return ((mListener == null) || mListener.isOn());
        }
        return mIsOn;
    }

}
