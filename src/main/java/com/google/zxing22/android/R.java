package com.google.zxing22.android;

public final class R {

    public static final class array {
        public static final int country_codes = 2131361792;
        public static final int preferences_front_light_options = 2131361794;
        public static final int preferences_front_light_values = 2131361793;
    }

    public static final class color {
        public static final int bg_color = 2131165185;
        public static final int contents_text = 2131165186;
        public static final int encode_view = 2131165187;
        public static final int grgray = 2131165211;
        public static final int header = 2131165210;
        public static final int help_button_view = 2131165188;
        public static final int help_view = 2131165189;
        public static final int possible_result_points = 2131165190;
        public static final int result_image_border = 2131165191;
        public static final int result_minor_text = 2131165192;
        public static final int result_points = 2131165193;
        public static final int result_text = 2131165194;
        public static final int result_view = 2131165195;
        public static final int sbc_header_text = 2131165196;
        public static final int sbc_header_view = 2131165197;
        public static final int sbc_layout_view = 2131165199;
        public static final int sbc_list_item = 2131165198;
        public static final int sbc_page_number_text = 2131165200;
        public static final int sbc_snippet_text = 2131165201;
        public static final int share_text = 2131165202;
        public static final int share_view = 2131165203;
        public static final int status_text = 2131165205;
        public static final int status_view = 2131165204;
        public static final int transparent = 2131165206;
        public static final int viewfinder_frame = 2131165207;
        public static final int viewfinder_laser = 2131165208;
        public static final int viewfinder_mask = 2131165209;
    }

    public static final class drawable {
        public static final int bg_bar = 2130837637;
        public static final int button_select_cencle = 2130837657;
        public static final int button_select_flash_light = 2130837658;
        public static final int ic_launcher = 2130837686;
        public static final int quxiao = 2130837731;
        public static final int quxiao_on = 2130837732;
        public static final int shaguang = 2130837745;
        public static final int shaguang_on = 2130837746;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131427328;
        public static final int activity_vertical_margin = 2131427329;
        public static final int half_padding = 2131427331;
        public static final int standard_padding = 2131427330;
    }

    public static final class id {
        public static final int auto_focus = 2131492864;
        public static final int back_button = 2131492876;
        public static final int btn_scan_barcode = 2131493065;
        public static final int cancel = 2131493094;
        public static final int decode = 2131492865;
        public static final int decode_failed = 2131492866;
        public static final int decode_succeeded = 2131492867;
        public static final int done_button = 2131492877;
        public static final int encode_failed = 2131492868;
        public static final int encode_succeeded = 2131492869;
        public static final int help_contents = 2131492878;
        public static final int launch_product_query = 2131492870;
        public static final int light_switch = 2131493093;
        public static final int options_layout = 2131493092;
        public static final int preview_view = 2131493090;
        public static final int quit = 2131492871;
        public static final int restart_preview = 2131492872;
        public static final int return_scan_result = 2131492873;
        public static final int search_book_contents_failed = 2131492874;
        public static final int search_book_contents_succeeded = 2131492875;
        public static final int textView1 = 2131493066;
        public static final int tv_scan_result = 2131493067;
        public static final int viewfinder_view = 2131493091;
    }

    public static final class layout {
        public static final int activity_zxing_test = 2130903075;
        public static final int camera = 2130903077;
        public static final int help = 2130903084;
    }

    public static final class raw {
        public static final int beep = 2131099648;
    }

    public static final class string {
        public static final int action_settings = 2131230722;
        public static final int app_name = 2131230720;
        public static final int button_back = 2131230725;
        public static final int button_done = 2131230724;
        public static final int button_ok = 2131230726;
        public static final int hello_world = 2131230723;
        public static final int msg_camera_framework_bug = 2131230728;
        public static final int msg_default_status = 2131230727;
        public static final int preferences_actions_title = 2131230729;
        public static final int preferences_auto_focus_title = 2131230730;
        public static final int preferences_bulk_mode_summary = 2131230731;
        public static final int preferences_bulk_mode_title = 2131230732;
        public static final int preferences_copy_to_clipboard_title = 2131230733;
        public static final int preferences_custom_product_search_summary = 2131230734;
        public static final int preferences_custom_product_search_title = 2131230735;
        public static final int preferences_decode_1D_title = 2131230736;
        public static final int preferences_decode_Data_Matrix_title = 2131230737;
        public static final int preferences_decode_QR_title = 2131230738;
        public static final int preferences_device_bug_workarounds_title = 2131230739;
        public static final int preferences_disable_continuous_focus_summary = 2131230740;
        public static final int preferences_disable_continuous_focus_title = 2131230741;
        public static final int preferences_disable_exposure_title = 2131230742;
        public static final int preferences_front_light_auto = 2131230745;
        public static final int preferences_front_light_off = 2131230746;
        public static final int preferences_front_light_on = 2131230747;
        public static final int preferences_front_light_summary = 2131230743;
        public static final int preferences_front_light_title = 2131230744;
        public static final int preferences_general_title = 2131230748;
        public static final int preferences_invert_scan_summary = 2131230750;
        public static final int preferences_invert_scan_title = 2131230749;
        public static final int preferences_name = 2131230751;
        public static final int preferences_play_beep_title = 2131230752;
        public static final int preferences_remember_duplicates_summary = 2131230753;
        public static final int preferences_remember_duplicates_title = 2131230754;
        public static final int preferences_result_title = 2131230755;
        public static final int preferences_scanning_title = 2131230756;
        public static final int preferences_search_country = 2131230757;
        public static final int preferences_supplemental_summary = 2131230760;
        public static final int preferences_supplemental_title = 2131230761;
        public static final int preferences_try_bsplus = 2131230758;
        public static final int preferences_try_bsplus_summary = 2131230759;
        public static final int preferences_vibrate_title = 2131230762;
        public static final int title_activity_zxing_test = 2131230721;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131296256;
        public static final int AppTheme = 2131296257;
    }

    public static final class xml {
        public static final int preferences = 2131034112;
    }
}
