/*
 * Stand-in for the native library's statistics part behind MeltenoSta (see NativeLib): records the
 * game's statistics calls and keeps the counters it reports from them (opens, levels, ad clicks and
 * completions, each in total and for today); answers the IP query with the device's address and a
 * network test with a real connection attempt.
 */
package nativelib;

import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.text.TextUtils;

import com.lanvavo.diguogameshow.MeltenoSta;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

@Implements(MeltenoSta.class)
public class ShadowMeltenoSta {
    private static final List<Long> opens = Collections.synchronizedList(new ArrayList<>());
    private static final List<Long> levelPlays = Collections.synchronizedList(new ArrayList<>());
    private static final List<String> adClicks = Collections.synchronizedList(new ArrayList<>());
    private static final List<String> adCompleteds = Collections.synchronizedList(new ArrayList<>());
    private static volatile int passedLevel;
    private static volatile String platform;
    private static volatile String pushToken;
    /** The last ad name reported with onAdPresentByToken, per ad type. */
    private static final Map<Integer, String> adTokens = new ConcurrentHashMap<>();
    private static volatile String campaign;
    private static volatile String launchNotification;
    private static volatile boolean bannerLoaded;
    private static volatile boolean bannerShown;

    static void reset() {
        opens.clear();
        levelPlays.clear();
        adClicks.clear();
        adCompleteds.clear();
        passedLevel = 0;
        platform = null;
        pushToken = null;
        adTokens.clear();
        campaign = null;
        launchNotification = null;
        bannerLoaded = false;
        bannerShown = false;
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
        adTokens.put(adt, adName);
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
        ShadowMeltenoSta.campaign = campaign;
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
        return country();
    }

    private static String country() {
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

    @Implementation
    protected static void onEventModelEnter(String modelID, String modelName) {
        NativeLib.call("onEventModelEnter", modelID, modelName);
    }

    @Implementation
    protected static void onEventModelAward(String modelID, String modelName) {
        NativeLib.call("onEventModelAward", modelID, modelName);
    }

    @Implementation
    protected static void onEventModelLeave(String modelID, String modelName) {
        NativeLib.call("onEventModelLeave", modelID, modelName);
    }

    /** Recorded only: the statistics server it forwards to can't be had. */
    @Implementation
    protected static void forwardHttpGet(String data) {
        NativeLib.call("forwardHttpGet", data);
    }

    /** Recorded only, as forwardHttpGet. */
    @Implementation
    protected static void forwardHttpPost(String url, String data, boolean is2Sta) {
        NativeLib.call("forwardHttpPost", url, data, is2Sta);
    }

    @Implementation
    protected static void onActivity(int model, int op, int pi, int value, int priceInPackage, String extra) {
        NativeLib.call("onActivity", model, op, pi, value, priceInPackage, extra);
    }

    @Implementation
    protected static void onClickUI(int uiID, boolean paying, int extra) {
        NativeLib.call("onClickUI", uiID, paying, extra);
    }

    @Implementation
    protected static void onConsume(int item, float amount, int balance) {
        NativeLib.call("onConsume", item, amount, balance);
    }

    @Implementation
    protected static void onConsumeProp(int item, int count, int extra) {
        NativeLib.call("onConsumeProp", item, count, extra);
    }

    /** Whether a banner has loaded (onBannerLoaded, not followed by onBannerFailToLoad). */
    @Implementation
    protected static boolean onShowBanner(String levelName, boolean visible, String url) {
        NativeLib.call("onShowBanner", levelName, visible, url);
        bannerShown = true;
        return bannerLoaded;
    }

    @Implementation
    protected static void onHideBanner(boolean visble) {
        NativeLib.call("onHideBanner", visble);
        bannerShown = false;
    }

    /** Whether the game shows the banner (onShowBanner, not followed by onHideBanner). */
    @Implementation
    protected static boolean onBannerLoaded(String adName, boolean visble, String url) {
        NativeLib.call("onBannerLoaded", adName, visble, url);
        bannerLoaded = true;
        return bannerShown;
    }

    @Implementation
    protected static void onBannerFailToLoad(String adName, boolean visble) {
        NativeLib.call("onBannerFailToLoad", adName, visble);
        bannerLoaded = false;
    }

    @Implementation
    protected static void onShowUI(int ui, boolean visble, int extra) {
        NativeLib.call("onShowUI", ui, visble, extra);
    }

    @Implementation
    protected static void onUserData(String campaign) {
        NativeLib.call("onUserData", campaign);
    }

    /** Answers through MeltenoSta.onNetworkInfo whether a connection to host:port opened within timeout ms. */
    @Implementation
    protected static void testNetwork(String host, int port, int timeout) {
        NativeLib.call("testNetwork", host, port, timeout);
        new Thread(() -> {
            long start = System.currentTimeMillis();
            boolean connected;
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(host, port), timeout);
                connected = true;
            } catch (IOException e) {
                connected = false;
            }
            MeltenoSta.onNetworkInfo(String.format(Locale.US, "{\"host\":%s,\"port\":%d,\"connected\":%b,\"ms\":%d}",
                    JSONObject.quote(host), port, connected, System.currentTimeMillis() - start));
        }, "testnetwork").start();
    }

    /** Answers through MeltenoSta.onIP: the device's address, the country it reports, whether a VPN network is up. */
    @Implementation
    protected static void queryIP() {
        NativeLib.call("queryIP");
        MeltenoSta.onIP(address(), country(), vpn());
    }

    /** The device's first address that is neither loopback nor link-local, else the loopback address. */
    private static String address() {
        try {
            for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(face.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (IOException e) {
            // no interface to read: the loopback address
        }
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    private static boolean vpn() {
        ConnectivityManager manager = NativeLib.context.getSystemService(ConnectivityManager.class);
        for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return true;
            }
        }
        return false;
    }

    @Implementation
    protected static void onFBAcceptHearts(int haveCount, int total) {
        NativeLib.call("onFBAcceptHearts", haveCount, total);
    }

    @Implementation
    protected static void onFBSendGives(int haveCount, int total) {
        NativeLib.call("onFBSendGives", haveCount, total);
    }

    @Implementation
    protected static void onFBRequestHearts(int haveCount, int total) {
        NativeLib.call("onFBRequestHearts", haveCount, total);
    }

    @Implementation
    protected static void onFBInvites() {
        NativeLib.call("onFBInvites");
    }

    @Implementation
    protected static void onFBSpread(String declaredGames) {
        NativeLib.call("onFBSpread", declaredGames);
    }

    @Implementation
    protected static void onFBMessengerInvites(int displayCount, boolean filled, int extra) {
        NativeLib.call("onFBMessengerInvites", displayCount, filled, extra);
    }

    @Implementation
    protected static void onFBLogin(int loginType) {
        NativeLib.call("onFBLogin", loginType);
    }

    @Implementation
    protected static void onFBLogout() {
        NativeLib.call("onFBLogout");
    }

    @Implementation
    protected static void onUserReviews(String levelName, int levelNO, int levelDifficult) {
        NativeLib.call("onUserReviews", levelName, levelNO, levelDifficult);
    }

    /** Whether an attribution campaign has been reported (onAttributionChanged). */
    @Implementation
    protected static boolean shouldTrackAD() {
        NativeLib.call("shouldTrackAD");
        return !TextUtils.isEmpty(campaign);
    }

    /** The ad name last reported for this ad type with onAdPresentByToken, or "". */
    @Implementation
    protected static String getToken(int type, int isAd) {
        NativeLib.call("getToken", type, isAd);
        return adTokens.getOrDefault(type, "");
    }

    @Implementation
    protected static void onAdPresent(int adType, int adt, boolean succeeded, String seatID) {
        NativeLib.call("onAdPresent", adType, adt, succeeded, seatID);
    }

    @Implementation
    protected static void onAdQueryCount(int adNetwork, int rewardTypeAdType, int total, int succeededCount, String seatID) {
        NativeLib.call("onAdQueryCount", adNetwork, rewardTypeAdType, total, succeededCount, seatID);
    }

    /** The app was woken by a notification of this type: getLaunchNotification answers it. */
    @Implementation
    protected static void clientPushAwoke(int type, double param0, double param1) {
        NativeLib.call("clientPushAwoke", type, param0, param1);
        launchNotification = String.valueOf(type);
    }

    /** The notification type last reported with clientPushAwoke, or "". */
    @Implementation
    protected static String getLaunchNotification() {
        NativeLib.call("getLaunchNotification");
        return launchNotification != null ? launchNotification : "";
    }

    /** As AppConfig.isTAOn reads sta_ta and sta_ta_countries of the config, for the country the library reports. */
    @Implementation
    protected static boolean isTAOn() {
        NativeLib.call("isTAOn");
        JSONObject config = ShadowAppConfig.config();
        String countries = config.optString("sta_ta_countries", null);
        return config.optBoolean("sta_ta", true) && !TextUtils.isEmpty(countries)
                && countries.toUpperCase().contains(country().toUpperCase());
    }
}
