package com.app.filmyandroydd;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int colorAccent = 2131099701;
        public static int colorPrimary = 2131099702;
        public static int colorPrimaryDark = 2131099703;
        public static int colorTransparent = 2131099704;
        public static int colorWhite = 2131099705;
        public static int ic_launcher_background = 2131099765;
        public static int launchLoadingSignBackground = 2131099766;
        public static int player_icon_tint = 2131100244;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int fab_margin = 2131165334;
        public static int offline_message_1_text_size = 2131165758;
        public static int offline_message_2_text_size = 2131165759;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int edit_text_border = 2131230843;
        public static int flag_ae = 2131230846;
        public static int flag_ar = 2131230847;
        public static int flag_at = 2131230848;
        public static int flag_au = 2131230849;
        public static int flag_be = 2131230850;
        public static int flag_bg = 2131230851;
        public static int flag_br = 2131230852;
        public static int flag_ca = 2131230853;
        public static int flag_ch = 2131230854;
        public static int flag_cl = 2131230855;
        public static int flag_cz = 2131230856;
        public static int flag_de = 2131230857;
        public static int flag_dk = 2131230858;
        public static int flag_es = 2131230859;
        public static int flag_fi = 2131230860;
        public static int flag_fr = 2131230861;
        public static int flag_gb = 2131230862;
        public static int flag_gr = 2131230863;
        public static int flag_hk = 2131230864;
        public static int flag_hu = 2131230865;
        public static int flag_id = 2131230866;
        public static int flag_ie = 2131230867;
        public static int flag_il = 2131230868;
        public static int flag_in = 2131230869;
        public static int flag_it = 2131230870;
        public static int flag_jp = 2131230871;
        public static int flag_kr = 2131230872;
        public static int flag_kz = 2131230873;
        public static int flag_mx = 2131230874;
        public static int flag_my = 2131230875;
        public static int flag_nl = 2131230876;
        public static int flag_no = 2131230877;
        public static int flag_nz = 2131230878;
        public static int flag_ph = 2131230879;
        public static int flag_pl = 2131230880;
        public static int flag_pt = 2131230881;
        public static int flag_ro = 2131230882;
        public static int flag_ru = 2131230883;
        public static int flag_se = 2131230884;
        public static int flag_sg = 2131230885;
        public static int flag_th = 2131230886;
        public static int flag_tr = 2131230887;
        public static int flag_tw = 2131230888;
        public static int flag_ua = 2131230889;
        public static int flag_us = 2131230890;
        public static int flag_vn = 2131230891;
        public static int flag_xx = 2131230892;
        public static int flag_za = 2131230893;
        public static int ic_back = 2131230899;
        public static int ic_check_circle = 2131230907;
        public static int ic_chevron_left = 2131230908;
        public static int ic_chevron_right = 2131230909;
        public static int ic_cursor = 2131230911;
        public static int ic_exit = 2131230912;
        public static int ic_fingerprint = 2131230914;
        public static int ic_globe = 2131230915;
        public static int ic_notification_bell = 2131230924;
        public static int ic_pip = 2131230926;
        public static int ic_refresh = 2131230927;
        public static int ic_stat_onesignal_default = 2131230929;
        public static int ic_vpn_shield_off = 2131230931;
        public static int ic_vpn_shield_on = 2131230932;
        public static int image_offline = 2131230934;
        public static int primary_btn_border = 2131230977;
        public static int splash = 2131230979;
        public static int transparent = 2131230984;
    }

    public static final class id {
        private id() {
        }

        public static int adView = 2131296327;
        public static int ad_layout = 2131296328;
        public static int btnDone = 2131296366;
        public static int btnUnlock = 2131296367;
        public static int btn_copy = 2131296368;
        public static int btn_restart = 2131296369;
        public static int button = 2131296370;
        public static int edit_message = 2131296455;
        public static int ivBackButton = 2131296530;
        public static int ivEnterPIP = 2131296531;
        public static int ivFingerprint = 2131296532;
        public static int lin = 2131296541;
        public static int linearContent = 2131296545;
        public static int loading_overlay = 2131296548;
        public static int main = 2131296549;
        public static int offline_layout = 2131296627;
        public static int password = 2131296644;
        public static int progressBar = 2131296653;
        public static int spin_kit = 2131296718;
        public static int splash = 2131296719;
        public static int swipeContainer = 2131296743;
        public static int topBar = 2131296785;
        public static int try_again_button = 2131296796;
        public static int tvUnlock = 2131296797;
        public static int tv_error_message = 2131296798;
        public static int tv_stack_trace = 2131296799;
        public static int username = 2131296805;
        public static int video_view = 2131296807;
        public static int virtual_cursor = 2131296815;
        public static int vpn_collapse_button = 2131296818;
        public static int vpn_float_container = 2131296819;
        public static int vpn_timer_text = 2131296820;
        public static int vpn_toggle_button = 2131296821;
        public static int vpn_toggle_icon = 2131296822;
        public static int webView = 2131296823;
        public static int web_container = 2131296824;
        public static int window_container = 2131296827;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_bug_trap = 2131492892;
        public static int activity_dialog_credentials = 2131492893;
        public static int activity_main = 2131492894;
        public static int activity_my_nfc = 2131492895;
        public static int activity_native_video = 2131492896;
        public static int bottomsheet_webview = 2131492899;
        public static int splash_screen = 2131492992;
        public static int window = 2131493011;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;
    }

    public static final class string {
        private string() {
        }

        public static int admob_app_id = 2131820571;
        public static int admob_rewarded_id = 2131820572;
        public static int app_name = 2131820574;
        public static int auth_dialogtitle = 2131820576;
        public static int authorize = 2131820577;
        public static int banner_footer = 2131820578;
        public static int deeplinking = 2131820613;
        public static int default_notification_channel_id = 2131820615;
        public static int default_web_client_id = 2131820616;
        public static int download_noapp = 2131820618;
        public static int error_while_unlocking = 2131820620;
        public static int exit_app_dialog = 2131820621;
        public static int facebook_banner_footer = 2131820625;
        public static int facebook_interstitial_full_screen = 2131820626;
        public static int facebook_message = 2131820627;
        public static int facebook_title = 2131820628;
        public static int fcm_sender_id = 2131820633;
        public static int first_launch_message = 2131820642;
        public static int first_launch_title = 2131820643;
        public static int gcm_defaultSenderId = 2131820644;
        public static int google_api_key = 2131820648;
        public static int google_app_id = 2131820649;
        public static int google_crash_reporting_api_key = 2131820650;
        public static int google_storage_bucket = 2131820651;
        public static int interstitial_full_screen = 2131820654;
        public static int later = 2131820657;
        public static int local_notification_channel_description = 2131820658;
        public static int local_notification_channel_id = 2131820659;
        public static int local_notification_channel_name = 2131820660;
        public static int msg_subscribe_failed = 2131820700;
        public static int msg_subscribed = 2131820701;
        public static int no = 2131820741;
        public static int no_camera_permission = 2131820742;
        public static int no_connection_message = 2131820743;
        public static int no_connection_title = 2131820744;
        public static int offline_message_1 = 2131820747;
        public static int offline_message_2 = 2131820748;
        public static int password = 2131820757;
        public static int password_name_required = 2131820758;
        public static int project_id = 2131820768;
        public static int prompt_info_cancel = 2131820769;
        public static int prompt_info_description = 2131820770;
        public static int prompt_info_subtitle = 2131820771;
        public static int prompt_info_title = 2131820772;
        public static int pushwoosh_app_id = 2131820773;
        public static int rate = 2131820786;
        public static int rate_message = 2131820787;
        public static int rate_title = 2131820788;
        public static int require_biometric_unlock = 2131820789;
        public static int requires_location_permission = 2131820790;
        public static int submit = 2131820801;
        public static int title_activity_show_web_view = 2131820803;
        public static int try_again = 2131820804;
        public static int unable_to_use_biometric_unlock = 2131820805;
        public static int unlock_with_biometric = 2131820806;
        public static int user_name_required = 2131820807;
        public static int username = 2131820808;
        public static int yes = 2131820810;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131886088;
        public static int AppTheme_AppBarOverlay = 2131886089;
        public static int AppTheme_NoActionBar = 2131886090;
        public static int AppTheme_PopupOverlay = 2131886091;
        public static int SplashTheme = 2131886464;
        public static int Theme_App_Starting = 2131886601;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_path = 2132017154;
        public static int nfc_tech_filter = 2132017156;
    }
}
