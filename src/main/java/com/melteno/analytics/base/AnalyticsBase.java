/*
 * Abstract contract that concrete analytics backends extend: subclasses implement each abstract
 * call and inherit the two protected checks, which read the context kept by AppContext.onCreate.
 */
package com.melteno.analytics.base;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.melteno.common.AppContext;

import org.json.JSONObject;

/**
 * The calls every analytics backend answers: events, user and super properties, identity and
 * crash reporting. Debug mode and logging follow the app's debuggable flag.
 */
public abstract class AnalyticsBase {

    public abstract void track(String eventName, JSONObject params);

    public abstract void recordException(String message);

    public abstract void recordException(Throwable e);

    public abstract void setCrashlyticsCustomKey(String key, String value);

    public abstract void setUserProperty(JSONObject props);

    public abstract JSONObject getUserProperty();

    public abstract void clearUserProperty();

    public abstract void unsetUserProperty(String... keys);

    public abstract void setOnceUserProperty(JSONObject props);

    public abstract JSONObject getSuperProperty();

    public abstract void setSuperProperty(JSONObject props);

    public abstract void unsetSuperProperty(String... keys);

    public abstract void clearSuperProperty();

    public abstract String getDeviceId();

    public abstract String getAccountId();

    public abstract String getGuestId();

    public abstract void login(String accountId);

    public abstract void logout();

    /**
     * Returns false until AppContext.onCreate has stored the application context, so a backend
     * used before the game activity's onCreate behaves as a release build; after that it tests the
     * FLAG_DEBUGGABLE bit of the app's flags.
     */
    protected boolean isDebug() {
        Context context = AppContext.getContext();
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Logging has no switch of its own: it is on exactly when debug mode is.
     */
    protected boolean isLog() {
        return isDebug();
    }
}
