package com.ixnotia.admediation.supports;

public final class R {
    private R(){}

    public static final class id {
        private id(){}

        public static int inneractive_ad_layout = 2131362295;
        public static int native_header = 2131362629;
        public static int native_icon_image = 2131362630;
        public static int native_privacy_information_icon_image = 2131362636;
        public static int native_tails = 2131362637;
        public static int native_cta = 2131362628;
        public static int native_middle = 2131362633;
        public static int native_title = 2131362639;
        public static int native_text = 2131362638;
    }

    public static final class layout {
        private layout(){}

        public static int fyber_banner = 2131558535;
        public static int native_mopub_video_layout = 2131558650;
    }

    public static final class string {
        private string(){}

        public static int app_name = 2131886177;
    }

}
