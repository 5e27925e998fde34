/*
 * Static state shared across the SDK lives here: the application context, a weak reference to the
 * current activity, a lazily created UI-thread Handler, and weak references to the content view
 * and the ad parent built over it. setContext has to run before anything that reads getContext,
 * such as the preferences that hold GDPR consent. Country detection and the stored consent
 * together decide needConsent. The view helpers create one overlay layout for ads and cache it
 * until setContentView is called again.
 */
package com.ixnotia.admediation.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Global context, UI-thread posting, views, manifest meta-data, country and consent of the ad
 * mediation.
 */
public class DGAdUtils {
    private static final String PREFS_NAME = "dgad_prefs";
    private static final String KEY_GDPR_CONSENT = "gdpr_consent";
    private static final String META_ADMOB_ADAPTIVE_BANNER = "admob_adaptive_banner";
    /** EU, EEA, United Kingdom and Switzerland. */
    private static final Set<String> GDPR_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT",
            "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO", "GB", "CH"));

    /**
     * The application context is held strongly; the activity is held only weakly, so it can be
     * collected after it is destroyed.
     */
    private static Context sAppContext;
    /**
     * Starts as an empty reference, so get() returns null without a null check on the field.
     */
    private static WeakReference<Activity> sActivity = new WeakReference<>(null);
    private static Handler sHandler;
    private static WeakReference<View> sContentView = new WeakReference<>(null);
    /**
     * The cached overlay (or content view) for ads; setContentView resets it.
     */
    private static WeakReference<ViewGroup> sAdParent = new WeakReference<>(null);

    // ---- context and UI thread

    /**
     * An activity is kept as the activity; an application context doesn't drop it.
     */
    public static void setContext(Context context) {
        if (context == null) {
            return;
        }
        // Only another activity replaces the stored activity; passing any other context updates
        // just the application context.
        if (context instanceof Activity) {
            sActivity = new WeakReference<>((Activity) context);
        }
        Context app = context.getApplicationContext();
        sAppContext = app != null ? app : context;
    }

    /**
     * The activity while it lives, else the application context.
     */
    public static Context getContext() {
        Activity activity = sActivity.get();
        return activity != null ? activity : sAppContext;
    }

    public static Activity getActivity() {
        return sActivity.get();
    }

    public static void setHandler(Handler handler) {
        sHandler = handler;
    }

    /**
     * Synchronized so that racing first calls create a single handler; one set by setHandler is
     * used in place of the main-looper default.
     */
    private static synchronized Handler handler() {
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        return sHandler;
    }

    public static void runOnUIThread(Runnable r) {
        handler().post(r);
    }

    public static void runOnUIThread(Runnable r, long delayMs) {
        handler().postDelayed(r, delayMs);
    }

    /**
     * Removes only posts still pending on the current handler.
     */
    public static void cancelRunnable(Runnable r) {
        if (r != null) {
            handler().removeCallbacks(r);
        }
    }

    public static void toast(String format, Object... args) {
        final Context context = getContext();
        if (context == null) {
            return;
        }
        // Formatting happens only when there are arguments, so a plain text containing '%' is
        // shown as it stands.
        final String text = args == null || args.length == 0 ? format : String.format(format, args);
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // ---- app

    public static String getPackageName() {
        Context context = getContext();
        return context == null ? "" : context.getPackageName();
    }

    public static String getAppVersion() {
        Context context = getContext();
        if (context == null) {
            return "";
        }
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Compares dotted versions part by part as numbers ("1.10" > "1.9"); a missing part is 0.
     */
    public static int compareAppVersion(String a, String b) {
        // A null version has no parts, so every part counts as 0; "2" and "2.0" compare equal.
        String[] pa = a == null ? new String[0] : a.trim().split("\\.");
        String[] pb = b == null ? new String[0] : b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long va = i < pa.length ? leadingNumber(pa[i]) : 0;
            long vb = i < pb.length ? leadingNumber(pb[i]) : 0;
            if (va != vb) {
                return va < vb ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * Reads the digits at the start of a part, e.g. "2beta" gives 2 and "rc" gives 0; the 18-digit
     * cap keeps Long.parseLong below overflow.
     */
    private static long leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }

    public static SharedPreferences getSharedPreferences() {
        // Needs a context from setContext first.
        return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Manifest meta-data as a string (numbers and booleans too), or null when absent.
     */
    public static String getMetaData(Context context, String key) {
        Bundle data = metaData(context);
        if (data == null) {
            return null;
        }
        // Bundle.get returns the value with the type the manifest gave it, e.g. an integer 5
        // becomes "5".
        Object value = data.get(key);
        return value == null ? null : String.valueOf(value);
    }

    public static boolean getMetaDataBoolean(Context context, String key, boolean def) {
        Bundle data = metaData(context);
        if (data == null || !data.containsKey(key)) {
            return def;
        }
        Object value = data.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // A non-Boolean value is true only for the text "true" in any case; for example, an
        // integer 1 reads as false.
        return Boolean.parseBoolean(String.valueOf(value));
    }

    private static Bundle metaData(Context context) {
        if (context == null) {
            return null;
        }
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the application declares none, which callers treat as absent.
            return info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isAdmobAdaptiveBannerOn() {
        return getMetaDataBoolean(getContext(), META_ADMOB_ADAPTIVE_BANNER, false);
    }

    /**
     * Lower-case hex MD5 of the text, or "" when there is none.
     */
    public static String md5(String text) {
        if (text == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // BigInteger(1, …) reads the digest as positive, and %032x restores the leading zeros
            // it drops, so the result is always 32 characters.
            return String.format(Locale.US, "%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return "";
        }
    }

    // ---- country and consent

    /**
     * Upper-case ISO country of the SIM, else of the network, else of the locale.
     */
    public static String getCountryCode() {
        String country = null;
        Context context = getContext();
        if (context != null) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // Telephony gives lower-case ISO codes or "" when unknown; each empty result falls
                // through to the next source.
                country = tm.getSimCountryIso();
                if (TextUtils.isEmpty(country)) {
                    country = tm.getNetworkCountryIso();
                }
            }
        }
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        // Upper-casing matches the codes in GDPR_COUNTRIES, e.g. "de" becomes "DE".
        return country == null ? "" : country.toUpperCase(Locale.US);
    }

    public static boolean fallUnderGDPR() {
        // An unknown country ("") is not in the set, so it doesn't count as falling under GDPR.
        return GDPR_COUNTRIES.contains(getCountryCode());
    }

    /**
     * 1 when consent was granted, -1 when it was revoked or never given.
     */
    public static int getGDPRConsent() {
        return getSharedPreferences().getInt(KEY_GDPR_CONSENT, -1);
    }

    public static void setGDPRConsent(int consent) {
        getSharedPreferences().edit().putInt(KEY_GDPR_CONSENT, consent).apply();
    }

    /**
     * Consent is asked only in the listed countries, and only while nothing other than -1 is
     * stored; any other stored value, e.g. 0, also ends the need.
     */
    public static boolean needConsent() {
        return fallUnderGDPR() && getGDPRConsent() == -1;
    }

    // ---- views

    public static void setContentView(View view) {
        sContentView = new WeakReference<>(view);
        // Dropping the cached parent makes the next getAdParentLayout build one for the new
        // content.
        sAdParent = new WeakReference<>(null);
    }

    /**
     * The layout ads are added to: the content view when it is a RelativeLayout, else a full-size
     * RelativeLayout laid over it (or over the activity's content).
     */
    public static ViewGroup getAdParentLayout() {
        ViewGroup parent = sAdParent.get();
        if (parent != null) {
            return parent;
        }
        View content = sContentView.get();
        // A RelativeLayout content view is used as it is, with no overlay added.
        if (content instanceof RelativeLayout) {
            parent = (ViewGroup) content;
        } else {
            ViewGroup host = null;
            // The host is chosen in this order: the content view as a ViewGroup, then its parent,
            // then the activity's android.R.id.content.
            if (content instanceof ViewGroup) {
                host = (ViewGroup) content;
            } else if (content != null && content.getParent() instanceof ViewGroup) {
                host = (ViewGroup) content.getParent();
            } else if (getActivity() != null) {
                host = getActivity().findViewById(android.R.id.content);
            }
            if (host == null) {
                return null;
            }
            // The overlay fills the host and, added last, draws after the host's earlier children.
            parent = new RelativeLayout(host.getContext());
            host.addView(parent, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Cached weakly, so later calls reuse this overlay while it lives instead of stacking new
        // ones.
        sAdParent = new WeakReference<>(parent);
        return parent;
    }

    /**
     * Size of the ad parent in pixels; the screen size until it is laid out.
     */
    public static Point getAdParentSize() {
        ViewGroup parent = getAdParentLayout();
        // Width and height stay 0 until layout, and only then is the parent's size used.
        if (parent != null && parent.getWidth() > 0 && parent.getHeight() > 0) {
            return new Point(parent.getWidth(), parent.getHeight());
        }
        Context context = getContext();
        if (context == null) {
            return new Point();
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * How far the ad parent reaches under the bottom system inset (navigation bar), in pixels.
     */
    public static int getBottomMargin() {
        ViewGroup parent = getAdParentLayout();
        WindowInsets insets = parent == null ? null : parent.getRootWindowInsets();
        if (insets == null) {
            return 0;
        }
        // Example: parent at window y 0 with height 2000, root height 2000 and a 120 px bottom
        // inset gives a bottom of 2000 against an inset top of 1880, so the margin is 120; a
        // parent ending above the inset gives 0.
        int[] location = new int[2];
        parent.getLocationInWindow(location);
        int parentBottom = location[1] + parent.getHeight();
        int insetTop = parent.getRootView().getHeight() - insets.getSystemWindowInsetBottom();
        return Math.max(0, parentBottom - insetTop);
    }

    public static void addView(ViewGroup parent, View child) {
        if (parent == null || child == null) {
            return;
        }
        // Detaching from any old parent first avoids the IllegalStateException addView throws for
        // a view that already has a parent.
        removeView(child);
        parent.addView(child);
    }

    public static void removeView(View view) {
        if (view == null) {
            return;
        }
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }

    public static int colorFromHexRGB(int rgb) {
        // Keeps the low 24 bits and forces full alpha, e.g. 0x123456 becomes 0xFF123456; anything
        // in the top byte is dropped.
        return 0xFF000000 | (rgb & 0x00FFFFFF);
    }
}
