/*
 * Routes game analytics, ad revenue and crash reporting into Firebase, and passes the messaging
 * push token to Adjust and to a native hook. A FirebaseAnalytics instance is created on first use
 * and reached through the holder-based singleton, and every analytics method shares it. Most
 * logging methods wrap their work in a Runnable handed to Utils.run, so the work runs wherever
 * Utils.run executes it. Ad revenue is accumulated across calls in UserPrefs so that small
 * per-impression amounts are reported only once they pass a threshold or fill fixed-size chunks.
 * The Crashlytics helpers use the Crashlytics library instance directly.
 */
package com.dralerix.melteno.template;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.lanvavo.diguogameshow.MeltenoGameShow;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.CustomKeysAndValues;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.tinypiece.android.common.support.ADSupport;
import com.zenbevio.melteno.UnitySta;
import com.zenbevio.melteno.UserPrefs;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityFirebase {

    /**
     * Created on first use by getFirebaseAnalytics rather than at construction; every logging
     * method goes through that getter instead of reading this field.
     */
    private FirebaseAnalytics mFirebaseAnalytics = null;

    /**
     * INSTANCE is built when this holder is first loaded, which happens on the first getInstance
     * call; class initialization runs once, so no explicit locking is needed.
     */
    private static class SingletonUnityFirebase {
        private static final UnityFirebase INSTANCE = new UnityFirebase();
    }

    public static final UnityFirebase getInstance() {
        return SingletonUnityFirebase.INSTANCE;
    }

    /**
     * Builds the analytics object from the context returned by Utils.getContext() on the first
     * call, then returns the cached object on later calls.
     */
    public FirebaseAnalytics getFirebaseAnalytics() {
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(Utils.getContext());
        }

        return mFirebaseAnalytics;
    }

    /**
     * Initializes the default Firebase app with the given context, then requests the push token
     * asynchronously. The listener runs later and acts only on success, so a failed request leaves
     * Adjust and the native side without a token.
     */
    public void initFirebase(Context context) {
        FirebaseApp.initializeApp(context);

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (task.isSuccessful()) {
                    String token = task.getResult();

                    Adjust.setPushToken(token, context);

                    // An UnsatisfiedLinkError from pending, raised when its native side is not
                    // loaded, is ignored; the token has already been given to Adjust by then.
                    try {
                        MeltenoGameShow.pending("token", token);
                    } catch (java.lang.UnsatisfiedLinkError e) {

                    }
                }
            }
        });
    }

    public static void logEvent(String eventName, final Bundle bundle) {
        // A null or empty bundle is replaced by a new one. A non-empty bundle from the caller is
        // used as is and extended in place.
        final Bundle eventBundle = (bundle == null || bundle.isEmpty()) ? new Bundle() : bundle;

        // Adds the current ad revenue from UnitySta under "revenue" only when the caller has not
        // supplied that key, so a caller's value takes precedence.
        if (!eventBundle.containsKey("revenue")) {
            eventBundle.putDouble("revenue", UnitySta.getAdRevenue());
        }

        Utils.run(new Runnable() {
            @Override
            public void run() {
                if (UnityFirebase.getInstance().getFirebaseAnalytics() != null) {
                    // Each event is written to the log only when DDJni.isTestOn("") returns true.
                    if (DDJni.isTestOn("")) {
                        Log.w("FirebaseEvent", "firebase eventName: " + eventName + " bundle: " + eventBundle.toString());
                    }
                    UnityFirebase.getInstance().getFirebaseAnalytics().logEvent(eventName, eventBundle);
                }
            }
        });
    }

    /**
     * Uses Firebase's standard currency and value parameters. For example, ("purchase", 1.99,
     * "USD") gives currency=USD and value=1.99. Unlike logEvent, no revenue key is added.
     */
    public static void logRevenueEvent(String eventName, final double revenue, final String currency) {
        Utils.run(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency);
                bundle.putDouble(FirebaseAnalytics.Param.VALUE, revenue);

                if (UnityFirebase.getInstance().getFirebaseAnalytics() != null) {
                    UnityFirebase.getInstance().getFirebaseAnalytics().logEvent(eventName, bundle);
                }
            }
        });
    }

    /**
     * Turns a flat JSON object string into a bundle of string values and forwards it to logEvent,
     * which then adds the revenue key.
     */
    public static void analyticsLogEvent(String eventName, final String params) {
        Utils.run(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = null;
                Bundle bundle = new Bundle();
                // Strings of two characters or fewer, such as "{}", are treated as having no
                // parameters and are not parsed.
                if (params != null && params.length() > 2) {
                    try {
                        jsonObject = new JSONObject(params);

                        Iterator iterator = jsonObject.keys();
                        String key;
                        while (iterator.hasNext()) {
                            key = (String) iterator.next();
                            // getString turns non-string values into their text form, so
                            // {"level":3} is stored as the string "3".
                            bundle.putString(key, jsonObject.getString(key));
                        }

                    } catch (JSONException e) {

                    }
                }

                // If the JSON is malformed, the exception is swallowed and the event is still
                // logged, carrying whatever keys were copied before the failure (normally none).
                UnityFirebase.logEvent(eventName, bundle);
            }
        });
    }

    public static void setUserProperty(String name, String value) {
        Utils.run(new Runnable() {
            @Override
            public void run() {
                if (UnityFirebase.getInstance().getFirebaseAnalytics() != null) {
                    UnityFirebase.getInstance().getFirebaseAnalytics().setUserProperty(name, value);
                }
            }
        });
    }

    /**
     * Mirrors an Adjust attribution into Firebase. The adid becomes the user id, and each other
     * non-empty field becomes both a user property and a parameter of a single "adjust_attr"
     * event. A null attribution logs nothing. An attribution whose fields are all empty still logs
     * "adjust_attr" with an empty bundle.
     */
    public static void setAttribution(AdjustAttribution attr) {
        final AdjustAttribution finalAttr = attr;
        Utils.run(new Runnable() {
            @Override
            public void run() {
                FirebaseAnalytics analytics = UnityFirebase.getInstance().getFirebaseAnalytics();
                if (analytics != null && finalAttr != null) {
                    Bundle bundle = new Bundle();
                    if (!TextUtils.isEmpty(finalAttr.adid)) {
                        analytics.setUserId(finalAttr.adid);
                    }
                    if (!TextUtils.isEmpty(finalAttr.network)) {
                        analytics.setUserProperty("network", finalAttr.network);
                        bundle.putString("network", finalAttr.network);
                    }
                    if (!TextUtils.isEmpty(finalAttr.campaign)) {
                        analytics.setUserProperty("campaign", finalAttr.campaign);
                        bundle.putString("campaign", finalAttr.campaign);
                    }
                    if (!TextUtils.isEmpty(finalAttr.adgroup)) {
                        analytics.setUserProperty("adgroup", finalAttr.adgroup);
                        bundle.putString("adgroup", finalAttr.adgroup);
                    } else {
                        // When there is no adgroup and DDJni.isTestOn("abtest") is true, the
                        // placeholder "test_abtest" is reported instead.
                        if (DDJni.isTestOn("abtest")) {
                            analytics.setUserProperty("adgroup", "test_abtest");
                            bundle.putString("adgroup", "test_abtest");
                        }
                    }
                    if (!TextUtils.isEmpty(finalAttr.creative)) {
                        analytics.setUserProperty("creative", finalAttr.creative);
                        bundle.putString("creative", finalAttr.creative);
                    }
                    if (!TextUtils.isEmpty(finalAttr.trackerName)) {
                        analytics.setUserProperty("tracker_name", finalAttr.trackerName);
                        bundle.putString("tracker_name", finalAttr.trackerName);
                    }
                    if (!TextUtils.isEmpty(finalAttr.clickLabel)) {
                        analytics.setUserProperty("click_label", finalAttr.clickLabel);
                        bundle.putString("click_label", finalAttr.clickLabel);
                    }

                    analytics.logEvent("adjust_attr", bundle);

                }
            }
        });
    }

    /**
     * Reports one impression in two ways: the threshold-batched impression events, with no extra
     * event name, and the fixed-size revenue split events.
     */
    public static void logAdImpressionEvent(ADSupport.AdInfo adInfo) {
        logAdImpressionEvent(adInfo, null);

        logAdRevenuesSplitEvent(adInfo);
    }

    /**
     * Adds the price scaled by 0.001 to the float running total "Total_Revenue" in UserPrefs and
     * reports only once the total reaches 0.01. Example: a stored 0.007 plus price 4.0 gives 0.007
     * + 0.004 = 0.011. That logs ad_impression, Total_Ads_Revenue_001 and, if given, eventName
     * with value 0.011, then resets the total to 0. With price 2.0 the sum would be 0.009, which
     * is stored instead.
     */
    public static void logAdImpressionEvent(final ADSupport.AdInfo adInfo, String eventName) {
        Utils.run(new Runnable() {
            @Override
            public void run() {
                float sumPrice = UserPrefs.getFloatForKey("Total_Revenue", 0);
                sumPrice = sumPrice + (float) (adInfo.getPrice() * 0.001);

                if (sumPrice >= 0.01) {
                    if (UnityFirebase.getInstance().getFirebaseAnalytics() != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("currency", adInfo.getCurrency());
                        bundle.putDouble("value", sumPrice);
                        bundle.putString("ad_platform", adInfo.getPlatform());
                        bundle.putString("ad_format", adInfo.getAdType());
                        bundle.putString("ad_placementId", adInfo.getNetworkPlacementId());
                        // ad_mediation is "max" when isMaxMediation() is true and "self"
                        // otherwise.
                        bundle.putString("ad_mediation", adInfo.isMaxMediation() ? "max" : "self");

                        UnityFirebase.getInstance().getFirebaseAnalytics().logEvent("ad_impression", bundle);
                        UnityFirebase.getInstance().getFirebaseAnalytics().logEvent("Total_Ads_Revenue_001", bundle);

                        if (eventName != null && !eventName.isEmpty()) {
                            UnityFirebase.getInstance().getFirebaseAnalytics().logEvent(eventName, bundle);
                        }

                        UserPrefs.setFloatForKey("Total_Revenue", 0);
                    }
                } else {
                    UserPrefs.setFloatForKey("Total_Revenue", sumPrice);
                }
            }
        });
    }

    /**
     * Reports revenue in equal chunks of revenueSplitAccuracy under
     * "Total_Ads_Revenue_001split002" and carries leftovers between calls in UserPrefs under the
     * same key. BigDecimal keeps the division and remainder in exact decimal arithmetic rather
     * than binary floating point.
     */
    public static void logAdRevenuesSplitEvent(final ADSupport.AdInfo adInfo) {
        Utils.run(new Runnable() {
            @Override
            public void run() {
                if (UnityFirebase.getInstance().getFirebaseAnalytics() == null) {
                    return;
                }

                // Example: price 25 gives 0.025. With 0.008 carried, the total is 0.033, and
                // divideAndRemainder by 0.02 yields 1 and 0.013. One 0.02 event is logged, and the
                // 0.013 remainder is handled below.
                BigDecimal totalRevenue = BigDecimal.valueOf(adInfo.getPrice()).multiply(ecpmAccuracy);
                BigDecimal carriedRevenue = BigDecimal.valueOf(UserPrefs.getDoubleForKey("Total_Ads_Revenue_001split002", 0));
                totalRevenue = totalRevenue.add(carriedRevenue);
                BigDecimal[] splitsAndRemainder = totalRevenue.divideAndRemainder(revenueSplitAccuracy);
                int times = splitsAndRemainder[0].intValue();
                double remainderRevenue = splitsAndRemainder[1].doubleValue();
                if (times > 0) {
                    for (int i = 0; i < times; i++) {
                        Bundle bundle = new Bundle();
                        bundle.putString("currency", adInfo.getCurrency());
                        bundle.putDouble("value", revenueSplitAccuracy.doubleValue());
                        UnityFirebase.getInstance().getFirebaseAnalytics().logEvent("Total_Ads_Revenue_001split002", bundle);

                        if (DDJni.isTestOn("")) {
                            Log.d("FirebaseEvent", String.format(Locale.US, "SumPrice:%s OncePrice:%f", totalRevenue.toPlainString(), revenueSplitAccuracy.doubleValue()));
                        }
                    }
                }
                // A remainder under 0.01 is carried to the next impression. A remainder of 0.01 or
                // more is logged as its own event and the carry is reset. In the example, 0.013 is
                // logged; a total of 0.008 (quotient 0) would be stored instead.
                if (remainderRevenue < 0.01) {
                    UserPrefs.setDoubleForKey("Total_Ads_Revenue_001split002", remainderRevenue);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("currency", adInfo.getCurrency());
                    bundle.putDouble("value", remainderRevenue);
                    UnityFirebase.getInstance().getFirebaseAnalytics().logEvent("Total_Ads_Revenue_001split002", bundle);

                    if (DDJni.isTestOn("")) {
                        Log.d("FirebaseEvent", String.format(Locale.US, "SumPrice:%s RemainderPrice:%s", totalRevenue.toPlainString(), remainderRevenue));
                    }

                    UserPrefs.setDoubleForKey("Total_Ads_Revenue_001split002", 0);
                }
            }
        });
    }

    /**
     * Logs the raw price, without the 0.001 scaling, as "Once_Ads_Ecpm" together with platform and
     * format.
     */
    public static void logAdEcpmEvent(final ADSupport.AdInfo adInfo) {
        Utils.run(new Runnable() {
            @Override
            public void run() {
                if (UnityFirebase.getInstance().getFirebaseAnalytics() != null) {
                    Bundle ecpmBundle = new Bundle();
                    ecpmBundle.putString("currency", adInfo.getCurrency());
                    ecpmBundle.putDouble("value", adInfo.getPrice());
                    ecpmBundle.putString("ad_platform", adInfo.getPlatform());
                    ecpmBundle.putString("ad_format", adInfo.getAdType());
                    try {
                        // ad_level is the last character of the unit id read as a number, so an id
                        // ending in "3" gives 3. A null or empty id, or a last character that is
                        // not a digit, throws here; the key is then left out and the event is
                        // still logged.
                        ecpmBundle.putInt("ad_level", Integer.parseInt(adInfo.getUnitId().substring(adInfo.getUnitId().length() - 1)));
                    } catch (Exception e) {

                    }

                    UnityFirebase.getInstance().getFirebaseAnalytics().logEvent("Once_Ads_Ecpm", ecpmBundle);
                }
            }
        });
    }

    /**
     * Wraps the message in a plain Throwable, so the recorded stack trace is that of this call.
     */
    public static void recordException(String exception) {
        recordException(new Throwable(exception));
    }

    public static void recordException(Throwable throwable) {
        Utils.run(new Runnable() {
            @Override
            public void run() {
                FirebaseCrashlytics.getInstance().recordException(throwable);
            }
        });
    }

    public static void setCrashlyticsCustomKey(String key, String value) {
        Utils.run(new Runnable() {
            @Override
            public void run() {
                FirebaseCrashlytics.getInstance().setCustomKey(key, value);
            }
        });
    }

    /**
     * Collects all pairs into one CustomKeysAndValues so they are set in a single setCustomKeys
     * call. The map is read when the Runnable runs, not when this method is called.
     */
    public static void setCrashlyticsCustomKeys(final Map<String, String> kvs) {
        Utils.run(new Runnable() {
            @Override
            public void run() {
                CustomKeysAndValues.Builder builderKV = new CustomKeysAndValues.Builder();
                for (Map.Entry<String, String> entry : kvs.entrySet()) {
                    builderKV.putString(entry.getKey(), entry.getValue());
                }
                FirebaseCrashlytics.getInstance().setCustomKeys(builderKV.build());
            }
        });
    }

    /**
     * Unlike the other helpers, this writes to the Crashlytics log directly rather than through
     * Utils.run. Empty messages are skipped.
     */
    public static void crashlyticsLog(String msg) {
        if (!msg.isEmpty()) {
            FirebaseCrashlytics.getInstance().log(msg);
        }
    }

    /**
     * Returns an empty string whatever the arguments are.
     */
    public static String buildLink(String type, String link, String title, String desc, boolean includeDev) {
        return "";
    }

    public static void removeDynamicLink(String link) {

    }

    /**
     * Returns the empty JSON object text "{}" on every call.
     */
    public static String getDynamicLinks() {
        return "{}";
    }

    /**
     * Returns null on every call, so callers must handle a null object.
     */
    public static JSONObject getDynamicLinksJsonObject() {
        return null;
    }

    /**
     * Multiplier applied to AdInfo.getPrice() before revenue is summed; for example, a price of 25
     * becomes 0.025.
     */
    private static final BigDecimal ecpmAccuracy = BigDecimal.valueOf(0.001);
    /**
     * Size of each chunk that logAdRevenuesSplitEvent logs.
     */
    private static final BigDecimal revenueSplitAccuracy = BigDecimal.valueOf(0.02);
}
