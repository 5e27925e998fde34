package com.zenbevio.melteno;

import android.content.Context;
import android.content.SharedPreferences;

import com.melteno.common.AppContext;

import java.util.Calendar;

/**
 * The app's persistent key-value settings, on one SharedPreferences file of the application context
 * (AppContext.getContext(), set by the start). Doubles are kept as their raw bits, so they keep full
 * precision. A "Daily" value belongs to the local calendar day it was written on: on a new day it
 * starts again from the default.
 */
public final class UserPrefs {
    /**
     * Changing the file name or the suffix makes every earlier stored value unreadable.
     */
    private static final String kPrefsName = "UserPrefs";
    private static final String kDailySuffix = "#day";

    private UserPrefs() {
    }

    private static SharedPreferences prefs() {
        // MODE_PRIVATE keeps the file to this app. It is fetched on each call because the platform
        // caches the instance.
        return AppContext.getContext().getSharedPreferences(kPrefsName, Context.MODE_PRIVATE);
    }

    public static boolean contains(String key) {
        return prefs().contains(key);
    }

    public static boolean getBoolForKey(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public static void setBoolForKey(String key, boolean value) {
        // apply writes to disk later; a read right after it already sees the new value.
        prefs().edit().putBoolean(key, value).apply();
    }

    public static int getIntegerForKey(String key, int def) {
        return prefs().getInt(key, def);
    }

    public static void setIntegerForKey(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static long getLongForKey(String key, long def) {
        return prefs().getLong(key, def);
    }

    public static void setLongForKey(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static float getFloatForKey(String key, float def) {
        return prefs().getFloat(key, def);
    }

    public static void setFloatForKey(String key, float value) {
        prefs().edit().putFloat(key, value).apply();
    }

    public static double getDoubleForKey(String key, double def) {
        SharedPreferences sp = prefs();
        // Checked first because a stored 0 is itself a valid double (0.0), so the default of
        // getLong cannot mark absence.
        if (!sp.contains(key)) {
            return def;
        }
        return Double.longBitsToDouble(sp.getLong(key, 0));
    }

    public static void setDoubleForKey(String key, double value) {
        // The raw bits round-trip exactly, where a float would lose precision.
        prefs().edit().putLong(key, Double.doubleToRawLongBits(value)).apply();
    }

    public static String getStringForKey(String key, String def) {
        return prefs().getString(key, def);
    }

    public static void setStringForKey(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    /** Today's value of a daily counter; def when nothing was written today. */
    public static synchronized int getIntegerForKeyDaily(String key, int def) {
        SharedPreferences sp = prefs();
        // The day stamp sits under key plus "#day". A stamp of 0 never equals a real yyyyMMdd, so
        // a key never written daily gives def.
        if (sp.getInt(key + kDailySuffix, 0) != today()) {
            return def;
        }
        return sp.getInt(key, def);
    }

    /** Adds delta to today's value of a daily counter (starting from 0 on a new day) and returns it. */
    public static synchronized int addIntegerForKeyDaily(String key, int delta) {
        // The class lock makes read and write one step, so two concurrent adds never lose one.
        int value = getIntegerForKeyDaily(key, 0) + delta;
        // Value and day stamp go in one edit, so they are written together.
        prefs().edit().putInt(key, value).putInt(key + kDailySuffix, today()).apply();
        return value;
    }

    // The local calendar day as yyyyMMdd.
    private static int today() {
        Calendar c = Calendar.getInstance();
        // Calendar months start at 0. Example: year Y, month index 2 and day 5 give Y * 10000 +
        // 305.
        return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
    }
}
