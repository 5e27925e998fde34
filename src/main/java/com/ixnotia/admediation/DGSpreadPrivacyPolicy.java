/*
 * Shows the privacy policy or the terms of service in a web page dialog, with the page URL read
 * through DGAdUtils.getMetaData under the two keys below. One static instance and the static
 * isShowTerms flag decide what appears: showPrivacyPolicy and showTermsOfService dismiss an
 * instance built for the other page, set the flag, create an instance if none exists and show it,
 * and onCreate reads the flag to pick title and URL. dismiss and back press clear the static
 * instance, so the next show builds a new dialog.
 */
package com.ixnotia.admediation;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.ixnotia.admediation.base.R;
import com.ixnotia.admediation.common.DGAdDips;
import com.ixnotia.admediation.common.DGAdUtils;

    public class DGSpreadPrivacyPolicy extends Dialog {
        protected static final String PrivacyPolicy_URL_META_DATA_KEY = "PrivacyPolicy_URL";
        protected static final String TermsOfService_URL_META_DATA_KEY = "TermsOfService_URL";

        protected Context context;
        protected WebView ppWebView;

        private Window window = null;
        /**
         * Which page the next onCreate loads; static so the static show methods and onCreate share
         * it.
         */
        private static boolean isShowTerms = false;
        /**
         * The single dialog the static methods reuse; null whenever no dialog is current.
         */
        private static DGSpreadPrivacyPolicy sInstance = null;

        /**
         * Gap in pixels kept above and below the dialog.
         */
        private int padding= 10;

        int layoutInDisplayCutoutMode = -1;

        public DGSpreadPrivacyPolicy(Context context) {
            super(context, R.style.spread_dialog);
            this.context = context;
        }


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dg_spread_privacy_policy);
            setCancelable(true);
            setCanceledOnTouchOutside(true);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
            getWindow().setDimAmount(0.8f);

            WindowManager.LayoutParams params = getWindow().getAttributes();
            // About 90% of the activity's screen width in pixels; e.g. a 1080 px wide screen gives
            // about 972.
            params.width = (int) (((int) DGAdDips.dipsToFloatPixels(DGAdDips.screenWidthAsIntDips(DGAdUtils.getActivity()), 
                    DGAdUtils.getActivity())) * 0.9);
            // Fills the real screen height minus the banner height, top and bottom padding and the
            // status bar; e.g. 2400 - 150 - 20 - 80 = 2150.
            params.height = (int)(getRealScreenHeight(DGAdUtils.getContext()) - DGAdBannerView.getBannerHeightInPixels() - padding * 2 - getStatusBarHeight());
            params.gravity = Gravity.TOP;

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
                layoutInDisplayCutoutMode = getWindow().getAttributes().layoutInDisplayCutoutMode;
            // In short-edges mode the window may extend into the cutout, so it is pushed below the
            // status bar. Below API 28 the field stays -1 and only the padding is used.
            if(layoutInDisplayCutoutMode == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES){
                params.y = getStatusBarHeight() + padding;
            }else{
                params.y = padding;
            }
            getWindow().setAttributes(params);

            Button closeButton = findViewById(R.id.pp_close_button);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            TextView title = findViewById(R.id.pp_title_textview);

            String url;

            // The flag is read only here, and onCreate runs once per dialog on its first show, so
            // a dialog keeps the page it was created with.
            if(DGSpreadPrivacyPolicy.isShowTerms) {
                url = DGAdUtils.getMetaData(context, TermsOfService_URL_META_DATA_KEY);
                title.setText(R.string.terms_of_service);
            } else {
                title.setText(R.string.privacy_policy);
                url = DGAdUtils.getMetaData(context, PrivacyPolicy_URL_META_DATA_KEY);
            }
            ppWebView  = findViewById(R.id.ppWebView);
            ppWebView.loadUrl(url);

            // Links clicked inside the page load in the same WebView rather than leaving the
            // dialog.
            ppWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }
            });
        }

        @Override
        public void onBackPressed() {
            super.onBackPressed();
            // Clearing the instance after back press makes the next show build a fresh dialog.
            DGSpreadPrivacyPolicy.sInstance = null;
        }

        @Override
        public void dismiss() {
            super.dismiss();
            // Every dismiss, including those from the static methods, clears the instance.
            DGSpreadPrivacyPolicy.sInstance = null;
        }

        public void showPP() {
            window = getWindow();
            show();
        }
        public void hidePP() {
            // hide keeps sInstance, so a later show reuses the same dialog and page.
            hide();
        }

        public static void showTermsOfService(Context context) {

            // A dialog made for the privacy policy, still open or hidden, is closed so that a new
            // one loads the terms.
            if (null != sInstance && !DGSpreadPrivacyPolicy.isShowTerms) {
                sInstance.dismiss();
            }
            DGSpreadPrivacyPolicy.isShowTerms = true;

            // dismiss above cleared sInstance, so a new dialog is built whenever the old one
            // showed the privacy policy.
            if(null == sInstance) {
                sInstance = new DGSpreadPrivacyPolicy(context);

            }
            sInstance.showTerms();
        }

        public void showTerms() {
            // Same as showPP; which page appears is fixed by isShowTerms when the dialog was
            // created.
            window = getWindow();
            show();
        }

        public static void showPrivacyPolicy(Context context) {
            // Mirror of showTermsOfService: a dialog made for the terms is closed so a new one
            // loads the privacy policy.
            if (null != sInstance && DGSpreadPrivacyPolicy.isShowTerms) {
                sInstance.dismiss();
            }
            DGSpreadPrivacyPolicy.isShowTerms = false;
            if(null == sInstance) {
                sInstance = new DGSpreadPrivacyPolicy(context);

            }
            sInstance.showPP();
        }

        /**
         * Full physical display height including system bars, via getRealMetrics.
         */
        public static int getRealScreenHeight(Context context){
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getRealMetrics(displayMetrics);
            return displayMetrics.heightPixels;
        }

        /**
         * Rebuilds a current dialog after a configuration change so its size is recomputed for the
         * new screen, keeping the page it showed and using the current activity; does nothing when
         * no instance exists.
         */
        public static void setOnConfigChange(){
            if(null != sInstance){
                Log.e("DGSpreadPrivacyPolicy","setOnConfigChange---");
                Log.e("DGSpreadPrivacyPolicy","isShowTerms---"+ isShowTerms);
                if (isShowTerms) {
                    sInstance.dismiss();
                    showTermsOfService(DGAdUtils.getActivity());
                }else {
                    sInstance.dismiss();
                    showPrivacyPolicy(DGAdUtils.getActivity());
                }
            }

        }

        /**
         * Reads the system status_bar_height dimension; a missing resource or any lookup failure
         * falls back to 75 pixels.
         */
        public static int getStatusBarHeight() {
            try {
                Resources resources = Resources.getSystem();
                int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId != 0) {
                    return resources.getDimensionPixelSize(resourceId);
                }
            }catch (Exception e){}
            return 75;
        }


}
