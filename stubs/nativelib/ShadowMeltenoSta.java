/*
 * Stand-in for the native library's statistics part behind MeltenoSta (see NativeLib): records the
 * game's statistics calls and keeps the counters it reports from them (opens, levels, ad clicks and
 * completions, each in total and for today).
 */
package nativelib;

import android.content.pm.PackageManager;

import com.lanvavo.diguogameshow.MeltenoSta;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

@Implements(MeltenoSta.class)
public class ShadowMeltenoSta {
    private static final List<Long> opens = Collections.synchronizedList(new ArrayList<>());
    private static final List<Long> levelPlays = Collections.synchronizedList(new ArrayList<>());
    private static final List<String> adClicks = Collections.synchronizedList(new ArrayList<>());
    private static final List<String> adCompleteds = Collections.synchronizedList(new ArrayList<>());
    private static volatile int passedLevel;
    private static volatile String platform;
    private static volatile String pushToken;

    static void reset() {
        opens.clear();
        levelPlays.clear();
        adClicks.clear();
        adCompleteds.clear();
        passedLevel = 0;
        platform = null;
        pushToken = null;
    }

    private static long today() {
        return LocalDate.now().toEpochDay();
    }

    private static int count(List<String> list, String prefix) {
        synchronized (list) {
            int n = 0;
            for (String s : list) {
                n += s.startsWith(prefix) ? 1 : 0;
            }
            return n;
        }
    }

    @Implementation
    protected static void start(String platformID) {
        NativeLib.call("start", platformID);
        platform = platformID;
        opens.add(today());
    }

    @Implementation
    protected static void startV2(String platformID, String channelID, String gameID, String gameVersion, String userToken) {
        NativeLib.call("startV2", platformID, channelID, gameID, gameVersion, userToken);
        platform = platformID;
        opens.add(today());
    }

    @Implementation
    protected static void resume() {
        NativeLib.call("resume");
    }

    @Implementation
    protected static void pause() {
        NativeLib.call("pause");
    }

    @Implementation
    protected static void setIsPay(boolean paying) {
        NativeLib.call("setIsPay", paying);
    }

    @Implementation
    protected static void onPlayLevel(int levelNO, String levelName) {
        NativeLib.call("onPlayLevel", levelNO, levelName);
        levelPlays.add(today());
    }

    @Implementation
    protected static void onQuitLevel(int levelNO, String levelName) {
        NativeLib.call("onQuitLevel", levelNO, levelName);
    }

    @Implementation
    protected static void onLevelEnd(int levelNO, boolean levelFailed, int levelUsedTime, String createLevelVersion) {
        NativeLib.call("onLevelEnd", levelNO, levelFailed, levelUsedTime, createLevelVersion);
        if (!levelFailed && levelNO > passedLevel) {
            passedLevel = levelNO;
        }
    }

    @Implementation
    protected static void onAdShow(String adName, String levelName) {
        NativeLib.call("onAdShow", adName, levelName);
    }

    @Implementation
    protected static void onAdClick(String adName, String levelName) {
        NativeLib.call("onAdClick", adName, levelName);
    }

    @Implementation
    protected static void onAdCompleted(String adName, String levelName) {
        NativeLib.call("onAdCompleted", adName, levelName);
    }

    @Implementation
    protected static void onAdClickByType(int rewardType) {
        NativeLib.call("onAdClickByType", rewardType);
        adClicks.add(rewardType + "@" + today());
    }

    @Implementation
    protected static void onAdCompletedByType(int rewardType) {
        NativeLib.call("onAdCompletedByType", rewardType);
        adCompleteds.add(rewardType + "@" + today());
    }

    @Implementation
    protected static void onAdPresentByToken(String adName, int adt, boolean succeeded, String seatID) {
        NativeLib.call("onAdPresentByToken", adName, adt, succeeded, seatID);
    }

    @Implementation
    protected static void onEvent(int eventType, int eventID, String eventName) {
        NativeLib.call("onEvent", eventType, eventID, eventName);
    }

    @Implementation
    protected static void onEventBatch(String eventType, String eventID) {
        NativeLib.call("onEventBatch", eventType, eventID);
    }

    @Implementation
    protected static void onPage(String page) {
        NativeLib.call("onPage", page);
    }

    @Implementation
    protected static void onPay(float cost, int level, int shopID, int currencyType, String userToken) {
        NativeLib.call("onPay", cost, level, shopID, currencyType, userToken);
    }

    @Implementation
    protected static void onAttributionChanged(String campaign) {
        NativeLib.call("onAttributionChanged", campaign);
    }

    @Implementation
    protected static void uploadRemotePushToken(String token) {
        NativeLib.call("uploadRemotePushToken", token);
        pushToken = token;
    }

    @Implementation
    protected static String getRemotePushToken() {
        NativeLib.call("getRemotePushToken");
        return pushToken != null ? pushToken : ShadowMeltenoGameShow.pending.get("token");
    }

    @Implementation
    protected static int getPassedLevel() {
        NativeLib.call("getPassedLevel");
        return passedLevel;
    }

    @Implementation
    protected static int getLevelPlayTimes() {
        NativeLib.call("getLevelPlayTimes");
        return levelPlays.size();
    }

    @Implementation
    protected static int getLevelPlayTimesDaily() {
        NativeLib.call("getLevelPlayTimesDaily");
        return Collections.frequency(levelPlays, today());
    }

    @Implementation
    protected static int getAppOpenTimes() {
        NativeLib.call("getAppOpenTimes");
        return opens.size();
    }

    @Implementation
    protected static int getAppOpenDays() {
        NativeLib.call("getAppOpenDays");
        return new TreeSet<>(opens).size();
    }

    /** Days in a row with an open, up to the last one. */
    @Implementation
    protected static int getAppOpenDaysCont() {
        NativeLib.call("getAppOpenDaysCont");
        TreeSet<Long> days = new TreeSet<>(opens);
        int n = 0;
        for (Long day = days.isEmpty() ? null : days.last(); day != null && days.contains(day); day--) {
            n++;
        }
        return n;
    }

    @Implementation
    protected static int getAdClicks(int adType) {
        NativeLib.call("getAdClicks", adType);
        return count(adClicks, adType + "@");
    }

    @Implementation
    protected static int getAdClicksDaily(int adType) {
        NativeLib.call("getAdClicksDaily", adType);
        return count(adClicks, adType + "@" + today());
    }

    @Implementation
    protected static int getAdCompleteds(int adType) {
        NativeLib.call("getAdCompleteds", adType);
        return count(adCompleteds, adType + "@");
    }

    @Implementation
    protected static int getAdCompletedsDaily(int adType) {
        NativeLib.call("getAdCompletedsDaily", adType);
        return count(adCompleteds, adType + "@" + today());
    }

    @Implementation
    protected static String getPlatform() {
        NativeLib.call("getPlatform");
        return platform;
    }

    /** The device's country, as the library knows it before any IP query. */
    @Implementation
    protected static String getCountryCode() {
        NativeLib.call("getCountryCode");
        return Locale.getDefault().getCountry();
    }

    @Implementation
    protected static String getStaAppVersion() {
        NativeLib.call("getStaAppVersion");
        try {
            return NativeLib.context.getPackageManager().getPackageInfo(NativeLib.context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
