/*
 * Forwards native Android events (ads, Facebook, in-app billing, cloud saves, Firebase, consent,
 * accounts) into Unity by calling UnityPlayer.UnitySendMessage with the object named by messenger,
 * a Unity method name and one string argument. Most public methods only convert their inputs into
 * that single string: booleans become "true"/"false" or "1"/"0", numbers become decimal text, and
 * structured results become JSON built with org.json. Many callbacks replace null with "", "{}" or
 * "[]" so the Unity handler gets something it can parse, while the account callbacks near the end
 * pass their argument on as given. No mutable state is shared; ad callbacks share the
 * toAdJsonString helper, and the purchase-failure callback uses toIapJsonString.
 */
package com.fenrezo;

import com.lanvavo.diguogameshow.MeltenoSta;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnityMessenger {

	/**
	 * Target GameObject name used by every send in this class; a Unity object with exactly this
	 * name must exist to receive the calls.
	 */
	public static final String messenger = "UnityMessenger";

	public static void onAppQuit() {
		UnityPlayer.UnitySendMessage(messenger, "onAppQuit", "");
	}

	/**
	 * Has an empty body, so network status changes reach this method but produce no Unity message.
	 */
	public static void onNetworkStatusChange(boolean value) {
	}

	public static void onEcpmLaunched() {
		UnityPlayer.UnitySendMessage(messenger, "onEcpmLaunched", "");
	}

	/**
	 * The boolean is sent as the literal text "true" or "false", and the Unity handler's name must
	 * match the method-name string exactly as spelled here.
	 */
	public static void onQueryNotificatonSetting(boolean value){
		String message =  value ? "true" : "false";
		UnityPlayer.UnitySendMessage(messenger, "onQueryNotificatonSetting", message);
	}

	/**
	 * Builds the payload shared by all ad callbacks. When both token and platform are null or
	 * empty it returns "{}" rather than an object with two empty fields. Otherwise both keys are
	 * written, with null replaced by "". Example: token null, platform "p" gives
	 * {"token":"","platform":"p"}.
	 */
	private static String toAdJsonString(String token, String platform){
		if ((token == null || token.isEmpty()) &&
			(platform == null || platform.isEmpty())){
			return "{}";
		}
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("token", token != null ? token : "");
			jsonObject.put("platform", platform != null ? platform : "");
		} catch (JSONException e) {
			// A failed put is only printed, and the object is still serialized, so callers get
			// JSON text in every case.
			e.printStackTrace();
		}
		return jsonObject.toString();
	}

	/**
	 * Same rule as toAdJsonString but with the keys "sku" and "error". If both are null or empty
	 * the result is "{}"; otherwise both keys are present, with null replaced by "".
	 */
	private static String toIapJsonString(String sku, String error) {
		if ((sku == null || sku.isEmpty()) &&
		    (error == null || error.isEmpty())){
			return "{}";
		}
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("sku", sku != null ? sku : "");
			jsonObject.put("error", error != null ? error : "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}

	/**
	 * The ad load, show, click and dismiss callbacks below share one pattern: each forwards under
	 * its own Unity method name with the toAdJsonString payload. The Unity side therefore receives
	 * either "{}" or an object with "token" and "platform".
	 */
	public static void onBannerLoaded(String token, String platform) {
		UnityPlayer.UnitySendMessage(messenger, "onBannerLoaded", toAdJsonString(token, platform));
	}

	/**
	 * "Bbanner" and "Banner" are separate Unity method names, so each Java method must stay paired
	 * with its own handler string.
	 */
	public static void onBbannerLoaded(String token, String platform) {
		UnityPlayer.UnitySendMessage(messenger, "onBbannerLoaded", toAdJsonString(token, platform));
	}

	public static void onNativeAdLoaded(String token, String platform) {
		UnityPlayer.UnitySendMessage(messenger, "onNativeAdLoaded", toAdJsonString(token, platform));
	}

	public static void onInterstitialLoaded(String token, String platform) {
		UnityPlayer.UnitySendMessage(messenger, "onInterstitialLoaded", toAdJsonString(token, platform));
	}

	public static void onRewardedVideoLoaded(String token, String platform) {
		UnityPlayer.UnitySendMessage(messenger, "onRewardedVideoLoaded", toAdJsonString(token, platform));
	}

	public static void onSplashAdDidLoad(String token, String platform) {
		UnityPlayer.UnitySendMessage(messenger, "onSplashAdDidLoad", toAdJsonString(token, platform));
	}

	public static void onBannerShown(String token, String platform) {
		UnityPlayer.UnitySendMessage(messenger, "onBannerShown", toAdJsonString(token, platform));
	}

	public static void onBannerClicked(String token, String platform) {
		UnityPlayer.UnitySendMessage(messenger, "onBannerClicked", toAdJsonString(token, platform));
	}

	public static void onBbannerShown(String token, String platform) {
		UnityPlayer.UnitySendMessage(messenger, "onBbannerShown", toAdJsonString(token, platform));
	}

	public static void onBbannerClicked(String token, String platform) {
		UnityPlayer.UnitySendMessage(messenger, "onBbannerClicked", toAdJsonString(token, platform));
	}

	public static void onNativeAdShown(String token, String platform) {
		UnityPlayer.UnitySendMessage(messenger, "onNativeAdShown", toAdJsonString(token, platform));
	}

	public static void onNativeAdClicked(String token, String platform) {
		UnityPlayer.UnitySendMessage(messenger, "onNativeAdClicked", toAdJsonString(token, platform));
	}

	public static void onInterstitialShown(String token, String platform) {
		UnityPlayer.UnitySendMessage(messenger, "onInterstitialShown", toAdJsonString(token, platform));
	}

	public static void onInterstitialClicked(String token, String platform) {
		UnityPlayer.UnitySendMessage(messenger, "onInterstitialClicked", toAdJsonString(token, platform));
	}

	public static void onInterstitialDismissed(String token, String platform) {
		UnityPlayer.UnitySendMessage(messenger, "onInterstitialDismissed", toAdJsonString(token, platform));
	}

	public static void onSplashAdDidShown(String token, String platform) {
		UnityPlayer.UnitySendMessage(messenger, "onSplashAdDidShown", toAdJsonString(token, platform));
	}

	public static void onSplashAdDidClicked(String token, String platform) {
		UnityPlayer.UnitySendMessage(messenger, "onSplashAdDidClicked", toAdJsonString(token, platform));
	}

	public static void onSplashAdDidDismissed(String token, String platform) {
		UnityPlayer.UnitySendMessage(messenger, "onSplashAdDidDismissed", toAdJsonString(token, platform));
	}

	public static void onRewardedVideoShown(String token, String platform) {
		UnityPlayer.UnitySendMessage(messenger, "onRewardedVideoShown", toAdJsonString(token, platform));
	}

	public static void onRewardedVideoCompleted(String token, String platform) {
		UnityPlayer.UnitySendMessage(messenger, "onRewardedVideoCompleted", toAdJsonString(token, platform));
	}

	public static void onRewardedVideoDismissed(String token, String platform) {
		UnityPlayer.UnitySendMessage(messenger, "onRewardedVideoDismissed", toAdJsonString(token, platform));
	}

	public static void onRewardedVideoClicked(String token, String platform) {
		UnityPlayer.UnitySendMessage(messenger, "onRewardedVideoClicked", toAdJsonString(token, platform));
	}

	/**
	 * The int tag is sent as decimal text, for example 3 becomes "3", and the Unity side must
	 * parse it back.
	 */
	public static void videoDismiss(int tag) {
		UnityPlayer.UnitySendMessage(messenger, "videoDismiss", Integer.toString(tag));
	}

	/**
	 * Null is replaced by an empty string so the handler always receives a string.
	 */
	public static void onNativeXDismissed(String message) {
		if(message == null)
			message = "";
		UnityPlayer.UnitySendMessage(messenger, "onNativeXDismissed", message);
	}

	public static void tapjoyContentIsReady() {
		UnityPlayer.UnitySendMessage(messenger, "tapjoyContentIsReady", "");
	}

	public static void addTapjoyCurrency(int value) {
		UnityPlayer.UnitySendMessage(messenger, "addTapjoyCurrency", Integer.toString(value));
	}

	/**
	 * A null login result is sent as "{}", so Unity can always parse the argument as a JSON
	 * object.
	 */
	public static void onFBLogin(String message) {
		if(message != null)
			UnityPlayer.UnitySendMessage(messenger, "onFBLogin", message);
		else 
			UnityPlayer.UnitySendMessage(messenger, "onFBLogin", "{}");
	}

	/**
	 * Always sends an object built around "path". "result" is added only when there is no error
	 * and a result exists, so Unity detects failure by the missing "result" key. With Android's
	 * org.json, putting a null path removes that key, leaving "{}".
	 */
	public static void onFBGraphRequest(String path, JSONObject result, FacebookRequestError error) {
		JSONObject json = new JSONObject();
		try {
			json.put("path", path);
			if(error == null && result != null) {
				json.put("result", result);
			}
			
		} catch(JSONException ex) { 
			ex.printStackTrace();
		}
		
		UnityPlayer.UnitySendMessage(messenger, "onFBGraphRequest", json.toString());
	}

	/**
	 * The Unity method name is "onFBFriends", not the Java name. An error or a null list is sent
	 * as "[]", and a success sends the array text.
	 */
	public static void onFBFetchFriends(JSONArray friends, FacebookRequestError error) {
		if(error != null || friends == null) {
			UnityPlayer.UnitySendMessage(messenger, "onFBFriends", "[]");
		} else {
			UnityPlayer.UnitySendMessage(messenger, "onFBFriends", friends.toString());
		}
	}

	/**
	 * On success the response JSON is forwarded unchanged. Otherwise the method sends
	 * {"err":message}, where message is the exception text, or "Cancel" when there is neither an
	 * exception nor data. If building that object throws, the fixed text {"err":null} is sent, so
	 * Unity receives a reply in every path.
	 */
	public static void onFBGameRequest(JSONObject json, FacebookException err) {
		if(err == null && json != null) {
			UnityPlayer.UnitySendMessage(messenger, "onFBGameRequest", json.toString());
		} else {
			String message = (err != null) ? err.toString() : "Cancel";
			JSONObject jsonErr = new JSONObject();
			try {
				jsonErr.put("err", message);
				UnityPlayer.UnitySendMessage(messenger, "onFBGameRequest", jsonErr.toString());
			} catch (JSONException e) {
				e.printStackTrace();
				UnityPlayer.UnitySendMessage(messenger, "onFBGameRequest", "{\"err\":null}");
			}
		}
	}

	/**
	 * Same success and error handling as onFBGameRequest, sent under "onFBShare".
	 */
	public static void onFBShare(JSONObject json, FacebookException err) {
		if(err == null && json != null) {
			UnityPlayer.UnitySendMessage(messenger, "onFBShare", json.toString());
		} else {
			String message = (err != null) ? err.toString() : "Cancel";
			JSONObject jsonErr = new JSONObject();
			try {
				jsonErr.put("err", message);
				UnityPlayer.UnitySendMessage(messenger, "onFBShare", jsonErr.toString());
			} catch (JSONException e) {
				e.printStackTrace();
				UnityPlayer.UnitySendMessage(messenger, "onFBShare", "{\"err\":null}");
			}
		}
	}

	/**
	 * The Unity method name is "onFBPromotionCode", and a null code is sent as "".
	 */
	public static void onFBPromotion(String code) {
		if(code == null)
			code = "";
		UnityPlayer.UnitySendMessage(messenger, "onFBPromotionCode", code);
	}

	public static void onUnityShareResult(boolean result) {
		UnityPlayer.UnitySendMessage(messenger, "onUnityShareResult", result ? "true" : "false");
	}

	public static void onIabSetupFinished(boolean success) {
		UnityPlayer.UnitySendMessage(messenger, "onIabSetupFinished", success ? "true" : "false");
	}

	/**
	 * The Unity names for these purchase callbacks have no "on" prefix
	 * ("productPurchaseSucceeded"). A null message becomes "{}" here, while the failure and
	 * validate callbacks use "".
	 */
	public static void onProductPurchaseSucceeded(String message) {
		if(message == null)
			message = "{}";
		UnityPlayer.UnitySendMessage(messenger, "productPurchaseSucceeded", message);
	}
	/***
	 * onProductPurchaseFailed 接口已废弃
	 * 建议使用 onIapPurchaseFailure 接口
	 * @param message
	 */
	@Deprecated
	public static void onProductPurchaseFailed(String message) {
		// Sends the raw message string, unlike onIapPurchaseFailure, which wraps the sku and the
		// error text in JSON.
		if(message == null)
			message = "";
		UnityPlayer.UnitySendMessage(messenger, "productPurchaseFailed", message);
	}

	/**
	 * A null sku becomes "" before the helper is called, and a null message is turned into ""
	 * inside toIapJsonString. Example: sku "gem", message null gives {"sku":"gem","error":""}. If
	 * both are null the result is "{}".
	 */
	public static void onIapPurchaseFailure(String sku, String message) {
		if(sku == null)
			sku = "";
		UnityPlayer.UnitySendMessage(messenger, "onIapPurchaseFailure", toIapJsonString(sku, message));
	}

	public static void onProductValidateSucceeded(String message) {
		if(message == null)
			message = "";
		UnityPlayer.UnitySendMessage(messenger, "productValidateSucceeded", message);
	}

	/**
	 * A null product list is sent as "[]" so Unity always receives a JSON array.
	 */
	public static void onSubscriptions(JSONArray products) {
		if(products != null)
			UnityPlayer.UnitySendMessage(messenger, "onSubscriptions", products.toString());
		else
			UnityPlayer.UnitySendMessage(messenger, "onSubscriptions", "[]");
	}

	/**
	 * The length > 2 check replaces any payload of 0 to 2 characters, such as "", "[]" or "{}",
	 * with "{}". Example: "[]" arrives in Unity as "{}". The cloud and network-info callbacks
	 * below follow the same rule.
	 */
	public static void onCloudAuth(String message) {
		if(message != null && message.length() > 2)
			UnityPlayer.UnitySendMessage(messenger, "onCloudAuth", message);
		else
			UnityPlayer.UnitySendMessage(messenger, "onCloudAuth", "{}");
	}
	
	public static void onCloudPullData(String message) {
		if(message != null && message.length() > 2)
			UnityPlayer.UnitySendMessage(messenger, "onCloudPullData", message);
		else
			UnityPlayer.UnitySendMessage(messenger, "onCloudPullData", "{}");
	}
	
	public static void onCloudPushData(String message) {
		if(message != null && message.length() > 2)
			UnityPlayer.UnitySendMessage(messenger, "onCloudPushData", message);
		else
			UnityPlayer.UnitySendMessage(messenger, "onCloudPushData", "{}");
	}
	

	public static void onCloudPullDeviceData(String message) {
		if(message != null && message.length() > 2)
			UnityPlayer.UnitySendMessage(messenger, "onCloudPullDeviceData", message);
		else
			UnityPlayer.UnitySendMessage(messenger, "onCloudPullDeviceData", "{}");
	}
	
	public static void onCloudPushDeviceData(String message) {
		if(message != null && message.length() > 2)
			UnityPlayer.UnitySendMessage(messenger, "onCloudPushDeviceData", message);
		else
			UnityPlayer.UnitySendMessage(messenger, "onCloudPushDeviceData", "{}");
	}
	
	public static void onNetworkInfo(String message) {
		if(message != null && message.length() > 2)
			UnityPlayer.UnitySendMessage(messenger, "onNetworkInfo", message);
		else
			UnityPlayer.UnitySendMessage(messenger, "onNetworkInfo", "{}");
	}

	/**
	 * The int result is sent as decimal text.
	 */
	public static void onCMPLoadResult(int value) {
		UnityPlayer.UnitySendMessage(messenger, "onCMPLoadResult", String.valueOf(value));
	}

	/**
	 * This boolean is sent as "1" or "0", unlike onQueryNotificatonSetting, which sends
	 * "true"/"false", so each Unity handler must parse its own format.
	 */
	public static void onShowCMP(boolean value) {
		UnityPlayer.UnitySendMessage(messenger, "onShowCMP", value ? "1" : "0");
	}

	public static void onFirebaseShortUrl(String value)
	{
		if(value == null){
			value = "";
		}
		UnityPlayer.UnitySendMessage(messenger, "onFirebaseShortUrl", value);
	}

	/**
	 * Sends {"matchType":n,"url":link}, with matchType as a JSON number. A null link removes the
	 * "url" key under org.json's put rules. If the JSON cannot be built, "{}" is sent instead.
	 */
	public static void onFirebaseDynamicLink(long matchType, String link) {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("matchType", matchType);
			jobj.put("url", link);
			UnityPlayer.UnitySendMessage(messenger, "onFirebaseDynamicLink", jobj.toString());
		} catch (JSONException e) {
			UnityPlayer.UnitySendMessage(messenger, "onFirebaseDynamicLink", "{}");
		}
	}

	public static void onRemoteConfigSuccess(boolean value) {
		// The Unity method name is "onFirebaseRemoteConfig", and the result is sent as "1" or "0".
		UnityPlayer.UnitySendMessage(messenger, "onFirebaseRemoteConfig", value ? "1" : "0");
	}

	public static void startInterstitialDidClose()
	{
		UnityPlayer.UnitySendMessage(messenger, "startInterstitialDidClose", "");
	}

	/**
	 * A payload longer than 2 characters is first reported through MeltenoSta.onAdShow and then
	 * forwarded. Null or shorter values skip the report but are still forwarded, with null sent as
	 * "".
	 */
	public static void startInterstitialDidShow(String value)
	{
		if(value != null && value.length() > 2){
			MeltenoSta.onAdShow(value);
		}
		if(value == null){
			value = "";
		}
		UnityPlayer.UnitySendMessage(messenger, "startInterstitialDidShow", value);
	}

	/**
	 * Same order as startInterstitialDidShow, with MeltenoSta.onAdClick reporting click payloads
	 * longer than 2 characters.
	 */
	public static void startInterstitialDidClick(String value)
	{
		if(value != null && value.length() > 2){
			MeltenoSta.onAdClick(value);
		}
		if(value == null){
			value = "";
		}
		UnityPlayer.UnitySendMessage(messenger, "startInterstitialDidClick", value);
	}

	/**
	 * This and the plain interstitial, stickee and more callbacks below only turn null into ""
	 * before forwarding. Unlike the start variants, they make no MeltenoSta call.
	 */
	public static void interstitialDidShow(String value)
	{
		if(value == null){
			value = "";
		}
		UnityPlayer.UnitySendMessage(messenger, "interstitialDidShow", value);
	}

	public static void interstitialDidClick(String value)
	{
		if(value == null){
			value = "";
		}
		UnityPlayer.UnitySendMessage(messenger, "interstitialDidClick", value);
	}

	public static void interstitialDidClose(String value)
	{
		if(value == null){
			value = "";
		}
		UnityPlayer.UnitySendMessage(messenger, "interstitialDidClose", value);
	}

	public static void stickeeDidShow(String value)
	{
		if(value == null){
			value = "";
		}
		UnityPlayer.UnitySendMessage(messenger, "stickeeDidShow", value);
	}

	public static void stickeeDidClick(String value)
	{
		if(value == null){
			value = "";
		}
		UnityPlayer.UnitySendMessage(messenger, "stickeeDidClick", value);
	}

	public static void moreDidShow(String value)
	{
		if(value == null){
			value = "";
		}
		UnityPlayer.UnitySendMessage(messenger, "moreDidShow", value);
	}

	public static void moreDidClick(String value)
	{
		if(value == null){
			value = "";
		}
		UnityPlayer.UnitySendMessage(messenger, "moreDidClick", value);
	}
	
	/**
	 * Sends {"size":size,"caches":caches} with both values as JSON numbers, and "{}" if the object
	 * cannot be built.
	 */
	public static void moreDidRefresh(long size, long caches) {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("size", size);
			jobj.put("caches", caches);
			UnityPlayer.UnitySendMessage(messenger, "moreDidRefresh", jobj.toString());
		} catch (JSONException e) {
			UnityPlayer.UnitySendMessage(messenger, "moreDidRefresh", "{}");
		}
	}

	/**
	 * A null request result is sent as "".
	 */
	public static void onRequestPermissionsResult(final String request)
	{
		if(request == null){
			UnityPlayer.UnitySendMessage(messenger, "onRequestPermissionsResult", "");
		}else {
			UnityPlayer.UnitySendMessage(messenger, "onRequestPermissionsResult", request);
		}
	}

	public static void onConsentDismissWithResult(boolean result)
	{
		UnityPlayer.UnitySendMessage(messenger, "onConsentDismissWithResult", result ? "1" : "0");
	}

	/**
	 * This and the account and cloud-account callbacks below forward their argument exactly as
	 * received. They do no null substitution, so whatever the caller passes, null included, goes
	 * to UnitySendMessage.
	 */
	public static void onDataDidChange(String value) {
		UnityPlayer.UnitySendMessage(messenger, "onDataDidChange", value);
	}

	public static void onDeviceLogin(String token) {
		UnityPlayer.UnitySendMessage(messenger, "onDeviceLogin", token);
	}

	public static void onFacebookLogin(String token) {
		UnityPlayer.UnitySendMessage(messenger, "onFacebookLogin", token);
	}

	public static void onBindInfo(String bindInfo) {
		UnityPlayer.UnitySendMessage(messenger, "onBindInfo", bindInfo);
	}
	
	public static void onDeleteAccount(String token) {
		UnityPlayer.UnitySendMessage(messenger, "onDeleteAccount", token);
	}
	
	public static void onCancelDeleteAccount(String token) {
		UnityPlayer.UnitySendMessage(messenger, "onCancelDeleteAccount", token);
	}
	
	public static void onUploadPlayer(String confirmationCode) {
		UnityPlayer.UnitySendMessage(messenger, "onUploadPlayer", confirmationCode);
	}
	
	public static void onDownloadPlayer(String confirmationCode) {
		UnityPlayer.UnitySendMessage(messenger, "onDownloadPlayer", confirmationCode);
	}
	
	public static void onDeletePlayer(String confirmationCode) {
		UnityPlayer.UnitySendMessage(messenger, "onDeletePlayer", confirmationCode);
	}
	
	public static void onCloudDeleteAccount(String confirmationCode) {
		UnityPlayer.UnitySendMessage(messenger, "onCloudDeleteAccount", confirmationCode);
	}
	
	
	public static void onCloudCancelDeleteAccount(String confirmationCode) {
		UnityPlayer.UnitySendMessage(messenger, "onCloudCancelDeleteAccount", confirmationCode);
	}
	
	public static void onCloudGetAccountStatus(String confirmationCode) {
		UnityPlayer.UnitySendMessage(messenger, "onCloudGetAccountStatus", confirmationCode);
	}
}
