package solitaire.klondike.patience.spider.freecell.card.free.daily;

public final class R {
    private R() {
    }

    public static final class xml {
        public static int network_security_config = 2132082690;
        public static int provider_paths = 2132082691;
        public static int remote_config_defaults = 2132082692;

        private xml() {
        }
    }

    public static final class style {
        public static int BaseUnityTheme = 2131951866;
        public static int UnityThemeSelector = 2131952231;
        public static int UnityThemeSelector_Translucent = 2131952232;
        public static int spread_dialog = 2131952491;

        private style() {
        }
    }

    public static final class string {
        public static int ADMOB_APP_ID = 2131886080;
        public static int AppLovin_SDK_KEY = 2131886081;
        public static int INMOBI_ACCOUNT_ID = 2131886088;
        public static int MOPUB_AD_UNIT_ID = 2131886089;
        public static int Tapjoy_sdkkey = 2131886090;
        public static int app_name = 2131886177;
        public static int com_crashlytics_android_build_id = 2131886223;
        public static int consent_title = 2131886269;
        public static int daily_reward = 2131886276;
        public static int default_notification_channel_id = 2131886277;
        public static int default_notification_channel_name = 2131886278;
        public static int default_web_client_id = 2131886279;
        public static int dlg_cancel = 2131886282;
        public static int dlg_exit_title = 2131886283;
        public static int dlg_iab_not_support = 2131886284;
        public static int dlg_iab_notice = 2131886285;
        public static int dlg_iab_ok = 2131886286;
        public static int dlg_ok = 2131886287;
        public static int facebook_app_id = 2131886369;
        public static int facebook_client_token = 2131886370;
        public static int fb_login_protocol_scheme = 2131886374;
        public static int firebase_database_url = 2131886377;
        public static int game_view_content_description = 2131886378;
        public static int gcm_defaultSenderId = 2131886379;
        public static int google_api_key = 2131886380;
        public static int google_app_id = 2131886381;
        public static int google_crash_reporting_api_key = 2131886382;
        public static int google_storage_bucket = 2131886383;
        public static int ic_color_notification_small = 2131886391;
        public static int notification_play_button = 2131886470;
        public static int privacy_policy = 2131886494;
        public static int project_id = 2131886495;
        public static int shortcut_created = 2131886504;
        public static int tip_waiting = 2131886528;

        private string() {
        }
    }

    public static final class mipmap {
        public static int app_icon = 2131689472;
        public static int app_icon_round = 2131689473;
        public static int ic_launcher_background = 2131689475;
        public static int ic_launcher_foreground = 2131689476;

        private mipmap() {
        }
    }

    public static final class layout {
        public static int notification = 2131558652;
        public static int spread_privacy_policy = 2131558704;

        private layout() {
        }
    }

    public static final class id {
        public static int notification_button = 2131362654;
        public static int notification_contentView = 2131362655;
        public static int notification_imageView = 2131362656;
        public static int notification_paddingRight = 2131362659;
        public static int ppWebView = 2131362716;
        public static int pp_close_button = 2131362717;
        public static int pp_main_bg = 2131362718;
        public static int pp_title_textview = 2131362719;
        public static int topbar = 2131362914;
        public static int unitySurfaceView = 2131362953;

        private id() {
        }
    }

    public static final class drawable {
        public static int ic_notification_small = 2131231193;
        public static int notification_play = 2131231370;
        public static int unity_static_splash = 2131231648;

        private drawable() {
        }
    }
}
