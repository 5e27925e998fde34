package com.ixnotia.admediation.base;

/**
 *
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int autosize_text=0x7f030002;
    }
    public static final class drawable {
        private drawable() {}

        public static int ad=0x7f08005f;
        public static int alertdialog_single_selector=0x7f08008f;
        public static int consent_background=0x7f080153;
        public static int consent_background_gray=0x7f080154;
        public static int consent_background_white=0x7f080155;
        public static int cta=0x7f080156;
        public static int ui_x=0x7f08039d;
    }
    public static final class id {
        private id() {}

        public static int content_text=0x7f0a011d;
        public static int content_title=0x7f0a011e;
        public static int native_ad_bar=0x7f0a0338;
        public static int native_ad_flag=0x7f0a033b;
        public static int native_cta=0x7f0a0344;
        public static int native_header=0x7f0a0345;
        public static int native_icon_image=0x7f0a0346;
        public static int native_mediaLayout=0x7f0a0348;
        public static int native_middle=0x7f0a0349;
        public static int native_privacy_information_icon_image=0x7f0a034c;
        public static int native_tails=0x7f0a034d;
        public static int native_text=0x7f0a034e;
        public static int native_title=0x7f0a034f;
        public static int ppWebView=0x7f0a039c;
        public static int pp_close_button=0x7f0a039d;
        public static int pp_main_bg=0x7f0a039e;
        public static int pp_title_textview=0x7f0a039f;
        public static int topbar=0x7f0a0462;
    }
    public static final class layout {
        private layout() {}

        public static int consent=0x7f0d006c;
        public static int dg_spread_privacy_policy=0x7f0d0080;
        public static int native_ad_compat=0x7f0d00f2;
        public static int native_ad_compat_fb=0x7f0d00f3;
        public static int native_ad_full=0x7f0d00f5;
        public static int native_ad_full_fb=0x7f0d00f6;
        public static int native_ad_layout=0x7f0d00f7;
        public static int native_ad_layout_fb=0x7f0d00f8;
    }
    public static final class string {
        private string() {}

        public static int app_name=0x7f120061;
        public static int consent_ok=0x7f1200b9;
        public static int consent_pp=0x7f1200ba;
        public static int consent_terms=0x7f1200bb;
        public static int consent_text=0x7f1200bc;
        public static int consent_title=0x7f1200bd;
        public static int des_img=0x7f1200c9;
        public static int privacy_policy=0x7f12019e;
        public static int terms_of_service=0x7f1201bf;
    }
    public static final class style {
        private style() {}

        public static int consent_dialog=0x7f13034f;
        public static int spread_dialog=0x7f13036b;

    }
}
