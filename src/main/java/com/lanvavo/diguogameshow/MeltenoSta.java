/*
 * Connects the game to a statistics layer behind JNI. Most methods are native declarations that
 * report levels, ads, payments, social actions and UI events, or read counters back. The enums map
 * game concepts to the fixed integer codes those calls take. The Java overloads fill omitted
 * arguments with -1, an empty string, false or 1 and then delegate. Listeners registered on the
 * shared Event receive network and IP results, and onNetworkInfo and onIP hand these to them on
 * the UI thread.
 */
package com.lanvavo.diguogameshow;

import com.melteno.common.Event;

public class MeltenoSta {
    /**
     * Consumable kinds whose getValue supplies the item code for onConsume; for example,
     * onConsume() sends Hp as 0.
     */
    public enum GameConsume {
        Hp(0),
        Coins(1),
        Video(2),
        ;

        private final int value;

        public int getValue() {
            return value;
        }

        private GameConsume(final int newValue) {
            value = newValue;
        }
    }

    /**
     * Currency codes that onPayV2 passes as currencyType: Dollars is 0, Coins is 1.
     */
    public enum IapType {
        Dollars(0),
        Coins(1),
        ;

        private final int value;

        public int getValue() {
            return value;
        }

        private IapType(final int newValue) {
            value = newValue;
        }
    }

    /**
     * Numbered from 1 rather than 0. clientPushAwoke(NoticeType, ...) sends the number, so Wakeup
     * goes out as 2.
     */
    public enum NoticeType {
        DailyRetain(1),
        Wakeup(2),
        DailyReward(3),
        FBHeartGive(4),
        SatRetain(5),
        FBCrossLevel(6),
        NewVersion(7),
        FBHeartReq(8),
        ;

        private final int value;

        public int getValue() {
            return value;
        }

        private NoticeType(final int newValue) {
            value = newValue;
        }
    }

    /**
     * Codes 0 to 7 in declaration order. The AdType overloads below convert with getValue, so
     * Interstitial becomes 2.
     */
    public enum AdType {
        Banner(0),
        Hbanner(1),
        Interstitial(2),
        Rewardedvideo(3),
        Native(4),
        Spread(5),
        Bbanner(6),
        Splash(7),
        ;

        private final int value;

        public int getValue() {
            return value;
        }

        private AdType(final int newValue) {
            value = newValue;
        }
    }

    /**
     * Operation codes that start at 1: Enter is 1, Award is 2.
     */
    public enum ActivityOp {
        Enter(1),
        Award(2),
        ;

        private final int value;

        public int getValue() {
            return value;
        }

        private ActivityOp(final int newValue) {
            value = newValue;
        }
    }

    public static native void onEventModelEnter(String modelID, String modelName);

    public static native void onEventModelAward(String modelID, String modelName);

    public static native void onEventModelLeave(String modelID, String modelName);

    public static native void forwardHttpGet(String data);

    public static native void forwardHttpPost(String url, String data, boolean is2Sta);

    /**
     * start takes only a platform id, while startV2 also carries channel, game, version and user
     * token.
     */
    public static native void start(String platformID);

    /**
     * Utils.isAmazonPlatform and isGetAppsPlatform compare the app's platform metadata to
     * PLATFORM_AMAZON and PLATFORM_GETAPPS using exact, case-sensitive equals.
     */
    public static String PLATFORM_PLAY = "googleplay";
    public static String PLATFORM_APPSTORE = "appstore";
    public static String PLATFORM_H5 = "h5";
    public static String PLATFORM_AMAZON = "amazon";
    public static String PLATFORM_AIYOUXI = "aiyouxi";
    public static String PLATFORM_GETAPPS = "GetApps";

    public static native void startV2(String platformID, String channelID, String gameID, String gameVersion, String userToken);

    /**
     * Shorthand that marks the user as paying.
     */
    public static void setIsPay() {
        setIsPay(true);
    }

    public static native void setIsPay(boolean paying);

    public static native void onActivity(int model, int op, int pi, int value, int priceInPackage, String extra);

    public static native void onClickUI(int uiID, boolean paying, int extra);

    public static void onClickUI(int uiID, boolean paying) {
        onClickUI(uiID, paying, -1);
    }

    public static native void onConsume(int item, float amount, int balance);

    /**
     * Reports one unit of Hp, code 0, with balance -1. The one- and two-argument forms below also
     * send balance -1 and, when amount is omitted, send 1.
     */
    public static void onConsume() {
        onConsume(GameConsume.Hp.getValue(), 1, -1);
    }

    public static void onConsume(int item) {
        onConsume(item, 1, -1);
    }

    public static void onConsume(int item, float amount) {
        onConsume(item, amount, -1);
    }

    public static native void onConsumeProp(int item, int count, int extra);

    public static native boolean onShowBanner(String levelName, boolean visible, String url);

    public static native void onAdShow(String adName, String levelName);

    public static native void onAdClick(String adName, String levelName);

    public static native void onHideBanner(boolean visble);

    public static native void onShowUI(int ui, boolean visble, int extra);

    public static void onShowUI(int ui, boolean visble) {
        onShowUI(ui, visble, -1);
    }

    public static native void onPage(String page);

    public static native String getRemotePushToken();

    public static native void uploadRemotePushToken(String token);

    public static native void onAttributionChanged(String campaign);

    public static native void onUserData(String campaign);

    public static native void onBannerFailToLoad(String adName, boolean visble);

    public static native boolean onBannerLoaded(String adName, boolean visble, String url);

    public static native void testNetwork(String host, int port, int timeout);

    public static native void queryIP();

    public static native void onPay(float cost, int level, int shopID, int currencyType, String userToken);

    public static native void onFBAcceptHearts(int haveCount, int total);

    public static native void onFBSendGives(int haveCount, int total);

    public static native void onFBRequestHearts(int haveCount, int total);

    public static native void onFBInvites();

    public static native void onFBSpread(String declaredGames);

    public static native void onFBMessengerInvites(int displayCount, boolean filled, int extra);

    public static native void onFBLogin(int loginType);

    public static native void onFBLogout();

    public static native void onUserReviews(String levelName, int levelNO, int levelDifficult);

    public static native void resume();

    public static native boolean shouldTrackAD();

    public static native String getToken(int type, int isAd);

    public static native void onLevelEnd(int levelNO, boolean levelFailed, int levelUsedTime, String createLevelVersion);

    public static native void onQuitLevel(int levelNO, String levelName);

    public static native void onPlayLevel(int levelNO, String levelName);

    public static native void onAdPresent(int adType, int adt, boolean succeeded, String seatID);

    public static native void onAdPresentByToken(String adName, int adt, boolean succeeded, String seatID);

    public static native void onAdCompletedByType(int rewardType);

    public static native void onAdClickByType(int rewardType);

    public static native void onAdCompleted(String adName, String levelName);

    public static native void onAdQueryCount(int adNetwork, int rewardTypeAdType, int total, int succeededCount, String seatID);

    public static native void onEvent(int eventType, int eventID, String eventName);

    public static native void onEventBatch(String eventType, String eventID);

    public static native void pause();

    public static native String getLaunchNotification();

    public static native int getPassedLevel();

    public static native int getLevelPlayTimes();

    public static native int getLevelPlayTimesDaily();

    public static native int getAppOpenTimes();

    public static native int getAppOpenDays();

    public static native int getAppOpenDaysCont();

    public static native int getAdClicks(int adType);

    public static native int getAdClicksDaily(int adType);

    public static native int getAdCompleteds(int adType);

    public static native int getAdCompletedsDaily(int adType);

    public static native void clientPushAwoke(int type, double param0, double param1);

    /**
     * Converts the enum to its code, so DailyReward is sent as 3.
     */
    public static void clientPushAwoke(NoticeType type, double param0, double param1) {
        clientPushAwoke(type.getValue(), param0, param1);
    }

    public static native String getPlatform();

    public static native String getCountryCode();

    public static native String getStaAppVersion();

    public static native boolean isTAOn();

    /**
     * Reports a banner with visible false and an empty url.
     */
    public static boolean onShowBanner(String levelName) {
        return onShowBanner(levelName, false, "");
    }

    /**
     * Chains through the two-argument form, so onBannerLoaded(name) ends as onBannerLoaded(name,
     * false, "").
     */
    public static boolean onBannerLoaded(String adName) {
        return onBannerLoaded(adName, false);
    }

    public static void onBannerFailToLoad(String adName) {
        onBannerFailToLoad(adName, false);
    }

    public static void onHideBanner() {
        onHideBanner(false);
    }

    /**
     * Same as onPay but takes the currency as IapType, so Coins is sent as 1.
     */
    public static void onPayV2(float cost, int level, int shopID, IapType currencyType, String userToken) {
        onPay(cost, level, shopID, currencyType.getValue(), userToken);
    }

    /**
     * The name-based ad overloads report an empty level name.
     */
    public static void onAdShow(String name) {
        onAdShow(name, "");
    }

    public static void onAdClick(String name) {
        onAdClick(name, "");
    }

    /**
     * The AdType overloads route to the ByType natives with the enum's code instead of reporting
     * by name.
     */
    public static void onAdClick(AdType type) {
        onAdClickByType(type.getValue());
    }

    public static void onAdCompleted(AdType type) {
        onAdCompletedByType(type.getValue());
    }

    public static void onAdCompleted(String name) {
        onAdCompleted(name, "");
    }

    public static boolean onBannerLoaded(String adNetwork, boolean succeeded) {
        return onBannerLoaded(adNetwork, succeeded, "");
    }

    public static void onAdPresent(int adNetwork, int adType, boolean succeeded) {
        onAdPresent(adNetwork, adType, succeeded, "");
    }

    /**
     * Goes through the four-argument form, so onAdPresent("x", AdType.Interstitial, true) ends as
     * onAdPresentByToken("x", 2, true, "").
     */
    public static void onAdPresent(String adNetwork, AdType adType, boolean succeeded) {
        onAdPresent(adNetwork, adType, succeeded, "");
    }

    public static void onAdPresent(String adNetwork, AdType adType, boolean succeeded, String extra) {
        onAdPresentByToken(adNetwork, adType.getValue(), succeeded, extra);
    }

    /**
     * Converts adType to its code and passes the other arguments through in the same order.
     */
    public static void onAdQueryCount(int adNetwork, AdType adType, int enabledCount, int requestCount, String msg) {
        onAdQueryCount(adNetwork, adType.getValue(), enabledCount, requestCount, msg);
    }

    public static void onAdPresentByToken(String adNetwork, int adType, boolean succeeded) {
        onAdPresentByToken(adNetwork, adType, succeeded, "");
    }

    /**
     * Reports used time 0 and an empty level version.
     */
    public static void onLevelEnd(int levelNO, boolean levelFailed) {
        onLevelEnd(levelNO, levelFailed, 0, "");
    }

    //StaListener Impl
    private static final Event<MeltenoStaListener> event = new Event<>();

    /**
     * Adds rather than replaces, so calling it twice with different listeners leaves both
     * registered.
     */
    @Deprecated
    public static void setListener(MeltenoStaListener staListener) {
        addListener(staListener);
    }

    public static void addListener(MeltenoStaListener listener) {
        event.addListener(listener);
    }

    public static void onNetworkInfo(String info) {
        // Both result callbacks move to the UI thread before Event.notifyListeners runs, so
        // listeners receive them there whatever thread reported the result.
        FGHelper.runOnUIThread(()->event.notifyListeners(l->l.onNetworkInfo(info)));
    }

    public static void removeListener(MeltenoStaListener listener) {
        event.removeListener(listener);
    }

    public static void onIP(String ip, String country, boolean vpn) {
        FGHelper.runOnUIThread(() -> event.notifyListeners(l -> l.onIP(ip, country, vpn)));
    }

    /**
     * Single-argument form, which sends isAd as -1.
     */
    public static String getToken(int type) {
        return getToken(type, -1);
    }

    public static void logTestData(String params) {

    }

}
