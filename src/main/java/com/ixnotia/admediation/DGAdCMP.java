/*
 * Decides which consent prompt the app shows at start-up. initCMP asks Google's User Messaging
 * Platform for fresh consent information and loads the UMP form when one is available. Every
 * outcome, success or failure, ends in tryShowAdPrivacy, which either shows the UMP form or falls
 * back to the SDK's own consent dialog through DGAdMediationManager. The number of dismissals
 * without consent and whether the form was shown before are kept in default SharedPreferences.
 * Consent is judged from the IAB TCF vendor consent string.
 */
package com.ixnotia.admediation;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.ixnotia.admediation.common.DGAdConsentDialog;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

//  CMP_MANUAL_CONTROL  =   true（不自动展示GDPR弹窗）,
//                  default=false；
public class DGAdCMP {
    private CMPListener cmpListener;
    /**
     * Assigned in initCMP. The preference helpers below depend on it, so they only work after
     * initCMP has run.
     */
    SharedPreferences sharedPreferences;
    private static final String CMP_REJECT_TIMES = "cmp_reject_times";
    private static final String CMP_IS_FIRST_SHOW = "cmp_is_first_show";
    public DGAdConsentDialog.Listener consentDialogListener;

    /**
     * When false, tryShowAdPrivacy always goes to the SDK's own dialog; when true, the UMP form is
     * preferred.
     */
    private boolean isS3OpenCMP;
    /**
     * Rejection limit. With a value of 2, stored consent is reset at start-up after 0, 1 or 2
     * rejections, but no longer after a third.
     */
    private int cmpShowTimes;

    public static final String CMP_MANUAL_CONTROL = "cmp_manual_control";

    public interface CMPListener{
        void onCMPShow(boolean isFirstShow);
        void onCMPDismiss(boolean isAgree);
    }

    /**
     * Stores both settings first because the private initCMP's callbacks read them. A second call
     * still overwrites them, even though the request runs only once.
     */
    public void initCMP(Activity context, boolean openCMP, int cmpShowTimes) {
        isS3OpenCMP = openCMP;
        this.cmpShowTimes = cmpShowTimes;
        initCMP(context);
    }

    private ConsentInformation consentInformation;
    private ConsentForm consentForm;

    private boolean isInitCMP = false;

    private void initCMP(Activity activity) {
        if (isInitCMP){
            DGAdLog.d("CMP 已经初始化, 不可再次初始化");
            return;
        }

        // Set before the asynchronous request, so a repeated call returns even while the first
        // request is pending.
        isInitCMP = true;

        ConsentRequestParameters params;
        // Debug builds force the geography from DGAdSetting and register this device as a test
        // device by its hashed id.
        if (DGAdSetting.isDebug()) {
            ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(activity)
                    .setDebugGeography(DGAdSetting.getDebugGeography())
                    .addTestDeviceHashedId(getTestDeviceHashedId(activity))
                    .build();

            params = new ConsentRequestParameters
                    .Builder()
                    .setConsentDebugSettings(debugSettings)
                    .build();
        } else {
            params = new ConsentRequestParameters
                    .Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .build();
        }

        consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);

        // Clears stored UMP consent so the user is asked again. This happens only while rejections
        // stay within cmpShowTimes and no vendor consents exist.
        if (isCanShowCMP(activity)){
            consentInformation.reset();
        }

        consentInformation.requestConsentInfoUpdate(activity,
                params,
                () -> {
                    // The consent information state was updated.
                    if (consentInformation.isConsentFormAvailable()){
                        loadConsentForm(activity);
                    } else {
                        tryShowAdPrivacy(activity);
                    }
                },
                error -> {
                    // Handle the error.
                    tryShowAdPrivacy(activity);
                    DGAdLog.e("onConsentInfoUpdateFailure:%s", "code : " + error.getErrorCode() + " msg : " + error.getMessage());
                });
    }

    private void loadConsentForm(Activity activity){
        UserMessagingPlatform.loadConsentForm(activity,
                (form) -> {

                    // The form is kept only when consent is required; otherwise consentForm stays
                    // null and tryShowCMP falls back.
                    if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                        this.consentForm = form;
                    }
                    tryShowAdPrivacy(activity);
                },
                error -> {
                    tryShowAdPrivacy(activity);
                    DGAdLog.e("onConsentFormLoadFailure:%s", "code : " + error.getErrorCode() + " msg : " + error.getMessage());
                }
        );
    }

    private void tryShowAdPrivacy(Activity activity) {
        if (!isS3OpenCMP) {
            showConsent(activity);
        } else {
            tryShowCMP(activity);
        }
    }

    private boolean isCanShowCMP(Context activity){
        return getCMPRejectTimes() <= cmpShowTimes && !isVendorConsents(activity);
    }


    private void addCMPRejectTimes(){
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt(CMP_REJECT_TIMES, sharedPreferences.getInt(CMP_REJECT_TIMES, 0) + 1);
        edit.apply();
    }

    private int getCMPRejectTimes(){
        return sharedPreferences.getInt(CMP_REJECT_TIMES, 0);
    }

    private void setCMPIsShow(){
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean(CMP_IS_FIRST_SHOW, false);
        edit.apply();
    }

    private boolean getCMPIsFirstShow(){
        return sharedPreferences.getBoolean(CMP_IS_FIRST_SHOW, true);
    }

    public void setDGAdConsentDialogListener(DGAdConsentDialog.Listener consentDialogListener) {
        this.consentDialogListener = consentDialogListener;
    }

    public void setCMPListener(CMPListener cmpListener){
        this.cmpListener = cmpListener;
    }

    public boolean isS3OpenCMP() {
        return isS3OpenCMP;
    }

    private void tryShowCMP(Activity activity){
        if (consentInformation == null) return;

        if (consentForm != null) {
            showGoogleUMP(activity, consentForm);
        } else {
            // Without a UMP form, only users whose country code is US get the SDK's own dialog.
            if (!"US".equals(DGAdUtils.getCountryCode())){
                return;
            }

            showConsent(activity);
        }
    }

    /**
     * Shows the SDK's own dialog only when DGAdUtils.needConsent is true and the
     * CMP_MANUAL_CONTROL flag read by getMetaDataBoolean is not true.
     */
    private void showConsent(Activity activity){
        // 手动控制GDPR展示
        if (DGAdUtils.getMetaDataBoolean(DGAdUtils.getContext(), CMP_MANUAL_CONTROL, false)){
            return;
        }

        // 我们自己的GDPR展示逻辑
        if (DGAdUtils.needConsent()) {
            DGAdMediationManager.showConsent(activity, consentDialogListener);
        }
    }


    private void showGoogleUMP(Activity activity, ConsentForm consentForm){
        if (consentForm == null) return;


        // The listener gets the first-show flag before setCMPIsShow clears it, so only the first
        // showing reports true.
        if (cmpListener != null){
            cmpListener.onCMPShow(getCMPIsFirstShow());
        }
        setCMPIsShow();

        consentForm.show(
                activity,
                formError -> {
                    if (cmpListener != null){
                        cmpListener.onCMPDismiss(isVendorConsents(activity));
                    }

                    // 统计未同意的次数
                    if (!isVendorConsents(activity)) {
                        addCMPRejectTimes();
                    }

                    DGAdMediationManager.grantConsent();

                    if (formError != null) {
                        DGAdLog.e("cmp formError : " + formError.getMessage());
                    }
                }
        );
    }





    /**
     * Returns the MD5 of ANDROID_ID as upper-case hex. OR-ing with 0x100 keeps two digits per
     * byte: byte 0x0A gives "10a", which is cut to "0a". Returns an empty string if MD5 is
     * unavailable.
     */
    private String getTestDeviceHashedId(Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] digest = messageDigest.digest(deviceId.getBytes(StandardCharsets.UTF_8));

            StringBuilder hexString = new StringBuilder();
            for (byte b : digest) {
                hexString.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1,3));
            }

            return  hexString.toString().toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }


    /**
     * Any stored value other than empty or "0" counts as consent.
     */
    private boolean isVendorConsents(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String vendorConsents = prefs.getString("IABTCF_VendorConsents", "");
        return !TextUtils.isEmpty(vendorConsents) && !vendorConsents.equals("0");
    }

}
