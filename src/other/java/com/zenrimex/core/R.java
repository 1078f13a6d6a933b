package com.zenrimex.core;

public final class R {
    private R() { }

    public static final class animator {
        private animator() { }

        public static int connected_check_alpha = 0x7f020002;

        public static int connected_check_trim = 0x7f020003;
    }

    public static final class color {
        private color() { }

        public static int black_overlay = 0x7f060029;

        public static int gray_400 = 0x7f060071;

        public static int gray_600 = 0x7f060072;

        public static int light_blue_400 = 0x7f060076;

        public static int light_blue_600 = 0x7f060077;

        public static int possible_result_points = 0x7f0603c6;

        public static int primaryColor = 0x7f0603c8;

        public static int primaryDarkColor = 0x7f0603c9;

        public static int primaryLightColor = 0x7f0603ca;

        public static int primaryTextColor = 0x7f0603cb;

        public static int result_points = 0x7f0603d4;

        public static int result_view = 0x7f0603d5;

        public static int secondaryColor = 0x7f0603d8;

        public static int secondaryDarkColor = 0x7f0603d9;

        public static int secondaryLightColor = 0x7f0603da;

        public static int secondaryTextColor = 0x7f0603db;

        public static int status_text = 0x7f0603e0;

        public static int transparent = 0x7f0603e9;

        public static int viewfinder_laser = 0x7f0603ec;

        public static int viewfinder_mask = 0x7f0603ed;

        public static int windowBackground = 0x7f0603ee;
    }

    public static final class dimen {
        private dimen() { }

        public static int activity_horizontal_margin = 0x7f070051;

        public static int activity_vertical_margin = 0x7f070052;

        public static int app_bar_height = 0x7f070053;

        public static int appbar_padding_top = 0x7f070054;

        public static int fab_margin = 0x7f070099;

        public static int half_padding = 0x7f07009e;

        public static int image_detail_pager_margin = 0x7f0700a6;

        public static int image_thumbnail_size = 0x7f0700a7;

        public static int image_thumbnail_spacing = 0x7f0700a8;

        public static int nav_header_height = 0x7f07045a;

        public static int nav_header_vertical_spacing = 0x7f07045b;

        public static int standard_padding = 0x7f070476;

        public static int text_margin = 0x7f07047b;
    }

    public static final class drawable {
        private drawable() { }

        public static int activity_bg = 0x7f080079;

        public static int apk = 0x7f08007d;

        public static int app_logo = 0x7f08007e;

        public static int audio_file = 0x7f08007f;

        public static int baseline_add_monitor_24 = 0x7f080082;

        public static int baseline_apps_24 = 0x7f080083;

        public static int baseline_celebration_24 = 0x7f080084;

        public static int baseline_close_24px = 0x7f080085;

        public static int baseline_content_copy_24 = 0x7f080086;

        public static int baseline_content_paste_24 = 0x7f080087;

        public static int baseline_download_24 = 0x7f080088;

        public static int baseline_file_upload_24 = 0x7f080089;

        public static int baseline_forum_24 = 0x7f08008a;

        public static int baseline_image_24 = 0x7f08008b;

        public static int baseline_import_export_24 = 0x7f08008c;

        public static int baseline_keyboard_arrow_left_24px = 0x7f08008d;

        public static int baseline_mic_24 = 0x7f08008e;

        public static int baseline_palette_24 = 0x7f08008f;

        public static int baseline_qr_code_scanner_24 = 0x7f080090;

        public static int baseline_screen_lock_landscape_24 = 0x7f080091;

        public static int baseline_screen_lock_portrait_24 = 0x7f080092;

        public static int baseline_screen_rotation_24 = 0x7f080093;

        public static int baseline_settings_voice_24 = 0x7f080094;

        public static int baseline_smartphone_24 = 0x7f080095;

        public static int baseline_terminal_24 = 0x7f080096;

        public static int baseline_videocam_24 = 0x7f080097;

        public static int baseline_videocam_off_24 = 0x7f080098;

        public static int baseline_visibility_24 = 0x7f080099;

        public static int baseline_visibility_off_24 = 0x7f08009a;

        public static int baseline_workspace_premium_24 = 0x7f08009b;

        public static int blackboard = 0x7f0800ff;

        public static int cable = 0x7f080108;

        public static int calculator = 0x7f080109;

        public static int camera = 0x7f08010a;

        public static int cd_disc_file = 0x7f08010b;

        public static int cd_drive = 0x7f08010c;

        public static int check_mark = 0x7f08010d;

        public static int circular_progress_bar = 0x7f08010e;

        public static int computer = 0x7f080122;

        public static int connected_check_anim = 0x7f080123;

        public static int connected_check_vector = 0x7f080124;

        public static int cursor = 0x7f080125;

        public static int cursor_with_padding = 0x7f080126;

        public static int device_name_bg = 0x7f08012c;

        public static int device_name_outter_circle = 0x7f08012d;

        public static int dialog_bg = 0x7f08012e;

        public static int dinput_controller = 0x7f08012f;

        public static int disconnected = 0x7f080130;

        public static int dll_file = 0x7f080131;

        public static int editor_background = 0x7f080132;

        public static int eraser = 0x7f080133;

        public static int excel = 0x7f080134;

        public static int excel_file = 0x7f080135;

        public static int exe_file = 0x7f080136;

        public static int file = 0x7f080138;

        public static int file_transfer = 0x7f080139;

        public static int folder = 0x7f08013c;

        public static int function = 0x7f08013d;

        public static int game = 0x7f08013e;

        public static int gamepad = 0x7f08013f;

        public static int google_96 = 0x7f080140;

        public static int grid = 0x7f080143;

        public static int hard_drive = 0x7f080144;

        public static int ic_add_white_24px = 0x7f080146;

        public static int ic_add_white_36px = 0x7f080147;

        public static int ic_arrow_back_white_36px = 0x7f080149;

        public static int ic_arrow_forward_white_36px = 0x7f08014b;

        public static int ic_bilibili_fill = 0x7f08014c;

        public static int ic_bluetooth_white_36px = 0x7f08014d;

        public static int ic_build_white_24dp = 0x7f08014e;

        public static int ic_clear_white_36px = 0x7f080156;

        public static int ic_done_white_36px = 0x7f080158;

        public static int ic_dsu_controller = 0x7f080159;

        public static int ic_email_white_36px = 0x7f08015a;

        public static int ic_exit_to_app_white_36px = 0x7f08015b;

        public static int ic_fast_forward_white_24px = 0x7f08015e;

        public static int ic_fast_rewind_white_24px = 0x7f08015f;

        public static int ic_favorite_white_36px = 0x7f080160;

        public static int ic_feedback_white_36px = 0x7f080161;

        public static int ic_fullscreen_exit_white_36px = 0x7f080162;

        public static int ic_fullscreen_white_36px = 0x7f080163;

        public static int ic_help_outline_white_36px = 0x7f080164;

        public static int ic_home_white_36px = 0x7f080165;

        public static int ic_info_white_36px = 0x7f080166;

        public static int ic_keyboard_arrow_down_white_24px = 0x7f080167;

        public static int ic_keyboard_arrow_right_white_36px = 0x7f080168;

        public static int ic_keyboard_arrow_up_white_24px = 0x7f080169;

        public static int ic_keyboard_white_36px = 0x7f08016b;

        public static int ic_launch_white_24px = 0x7f08016c;

        public static int ic_menu_camera = 0x7f080174;

        public static int ic_menu_gallery = 0x7f080175;

        public static int ic_menu_slideshow = 0x7f080176;

        public static int ic_mic_off_white_36px = 0x7f080177;

        public static int ic_mode_edit_black_24px = 0x7f080178;

        public static int ic_more_vert_white_36px = 0x7f080179;

        public static int ic_multi_monitor_multi_monitor_interface = 0x7f08017f;

        public static int ic_notif_camera_24 = 0x7f080180;

        public static int ic_pause_white_36px = 0x7f080181;

        public static int ic_play_circle_outline_white_36px = 0x7f080182;

        public static int ic_rate_review_white_36px = 0x7f080183;

        public static int ic_refresh_white_36px = 0x7f080184;

        public static int ic_remove_red_eye_white_36px = 0x7f080185;

        public static int ic_remove_white_36px = 0x7f080186;

        public static int ic_save_white_36px = 0x7f080187;

        public static int ic_screen_shot = 0x7f080188;

        public static int ic_sd_storage_white_36px = 0x7f080189;

        public static int ic_search_white_36px = 0x7f08018b;

        public static int ic_settings_white_24dp = 0x7f08018c;

        public static int ic_share_white_36px = 0x7f08018d;

        public static int ic_skip_next_white_36px = 0x7f08018e;

        public static int ic_skip_previous_white_36px = 0x7f08018f;

        public static int ic_stat_pcremote_notification = 0x7f080191;

        public static int ic_stay_current_landscape_white_36px = 0x7f080192;

        public static int ic_stay_current_portrait_white_36px = 0x7f080193;

        public static int ic_stop_white_36px = 0x7f080194;

        public static int ic_tiktok = 0x7f080195;

        public static int ic_tune_24px = 0x7f080196;

        public static int ic_usb_white_24px = 0x7f080197;

        public static int ic_volume_down_white_36px = 0x7f080198;

        public static int ic_volume_off_white_36px = 0x7f080199;

        public static int ic_volume_up_white_36px = 0x7f08019a;

        public static int ic_widgets_white_36px = 0x7f08019b;

        public static int ic_wifi_white_36px = 0x7f08019c;

        public static int ic_youtube_fill = 0x7f08019d;

        public static int ic_zoom_in_white_36px = 0x7f08019e;

        public static int ic_zoom_out_white_36px = 0x7f08019f;

        public static int im_stop = 0x7f0801a0;

        public static int image_file = 0x7f0801a1;

        public static int laptop_white_24dp = 0x7f0801a2;

        public static int launch_drawable = 0x7f0801a3;

        public static int layout = 0x7f0801a4;

        public static int layout_selected = 0x7f0801a5;

        public static int mc_properties_divider = 0x7f0801f6;

        public static int me = 0x7f0801f7;

        public static int me_selected = 0x7f0801f8;

        public static int me_selector = 0x7f0801f9;

        public static int microphone = 0x7f0801fa;

        public static int monitor = 0x7f0801fb;

        public static int monitor_active_bg = 0x7f0801fc;

        public static int monitor_bg = 0x7f0801fd;

        public static int monitor_with_mouse_cursor = 0x7f0801fe;

        public static int mouse = 0x7f0801ff;

        public static int mouse_3d = 0x7f080200;

        public static int mouse_right_hold = 0x7f080201;

        public static int mouse_selected = 0x7f080202;

        public static int multi_touch = 0x7f080229;

        public static int nintendo_switch = 0x7f08022b;

        public static int outline_cloud_24 = 0x7f080239;

        public static int outline_cloud_done_24 = 0x7f08023a;

        public static int outline_cloud_download_24 = 0x7f08023b;

        public static int outline_cloud_off_24 = 0x7f08023c;

        public static int outline_cloud_upload_24 = 0x7f08023d;

        public static int play_pause = 0x7f08023e;

        public static int ppt_file = 0x7f08023f;

        public static int projector = 0x7f080241;

        public static int resize = 0x7f080242;

        public static int tools_selected = 0x7f080245;

        public static int twitter = 0x7f080248;

        public static int txt_file = 0x7f080249;

        public static int usb_flash_drive = 0x7f08024a;

        public static int video_file = 0x7f08024b;

        public static int webcam = 0x7f08024c;

        public static int weibo = 0x7f08024d;

        public static int windows = 0x7f08024e;

        public static int word_file = 0x7f08024f;

        public static int zip_file = 0x7f080250;
    }

    public static final class plurals {
        private plurals() { }

        public static int media_browser_album_items = 0x7f0f0000;

        public static int media_picker_selected_photos = 0x7f0f0001;
    }

    public static final class raw {
        private raw() { }

        public static int beep = 0x7f100000;

        public static int users = 0x7f100001;
    }

    public static final class string {
        private string() { }

        public static int CONNECTION_NEEDCONFIRM = 0x7f110000;

        public static int CONNECTION_NIAL_NEEDCONFIRM = 0x7f110001;

        public static int CONNECTION_NIAL_REFUSECONNECT = 0x7f110002;

        public static int CONNECTION_NIAL_REQUIERPSW = 0x7f110003;

        public static int CONNECTION_REFUSECONNECT = 0x7f110004;

        public static int CONNECTION_REQUIERPSW = 0x7f110005;

        public static int about_channel_huawei = 0x7f110021;

        public static int about_channel_play = 0x7f110022;

        public static int about_channel_website = 0x7f110023;

        public static int about_channel_xiaomi = 0x7f110024;

        public static int about_community_subtitle = 0x7f110025;

        public static int about_company_name_cn = 0x7f110026;

        public static int about_company_name_global = 0x7f110027;

        public static int about_copyright = 0x7f110028;

        public static int about_email_support = 0x7f110029;

        public static int about_email_support_subtitle = 0x7f11002a;

        public static int about_feedback_email_subject = 0x7f11002b;

        public static int about_help_subtitle = 0x7f11002c;

        public static int about_mail = 0x7f11002d;

        public static int about_zenrimex = 0x7f11002e;

        public static int about_rate_dialog_submit = 0x7f11002f;

        public static int about_rate_dialog_title = 0x7f110030;

        public static int about_rate_us = 0x7f110031;

        public static int about_rate_us_subtitle = 0x7f110032;

        public static int about_slogan = 0x7f110033;

        public static int about_social_bilibili_cd = 0x7f110034;

        public static int about_social_email_cd = 0x7f110035;

        public static int about_social_tiktok_cd = 0x7f110036;

        public static int about_social_twitter_cd = 0x7f110037;

        public static int about_social_weibo_cd = 0x7f110038;

        public static int about_social_youtube_cd = 0x7f110039;

        public static int about_title = 0x7f11003a;

        public static int about_version = 0x7f11003b;

        public static int about_website_cn = 0x7f11003c;

        public static int about_website_global = 0x7f11003d;

        public static int acceleration_sensor = 0x7f11003e;

        public static int account = 0x7f11003f;

        public static int account_connections = 0x7f110040;

        public static int account_sign_in_hint = 0x7f110041;

        public static int action_log_in = 0x7f110042;

        public static int action_log_in_short = 0x7f110043;

        public static int action_register = 0x7f110044;

        public static int action_settings = 0x7f110045;

        public static int active_connection = 0x7f110046;

        public static int active_downloads = 0x7f110047;

        public static int active_monitor = 0x7f110048;

        public static int active_uploads = 0x7f110049;

        public static int activity_not_found = 0x7f11004a;

        public static int ad_free = 0x7f11004b;

        public static int add = 0x7f11004c;

        public static int add_button = 0x7f11004d;

        public static int add_controls = 0x7f11004e;

        public static int add_dpad = 0x7f11004f;

        public static int add_dsu_sensor = 0x7f110050;

        public static int add_joystick = 0x7f110051;

        public static int add_page = 0x7f110052;

        public static int add_remove_controller = 0x7f110053;

        public static int add_screen_to_extend = 0x7f110054;

        public static int add_sensor = 0x7f110055;

        public static int add_slider = 0x7f110056;

        public static int add_touchpad = 0x7f110057;

        public static int add_virtual_monitor = 0x7f110058;

        public static int add_volume_controller = 0x7f110059;

        public static int adjust_sensitivity = 0x7f11005a;

        public static int android_play_store_issue = 0x7f11005c;

        public static int android_play_store_issue_video_projector = 0x7f11005d;

        public static int android_q_issue = 0x7f11005e;

        public static int appearance = 0x7f110065;

        public static int apply_credential_failed = 0x7f110066;

        public static int applying_credential = 0x7f110067;

        public static int attribute = 0x7f110068;

        public static int authenticating = 0x7f110069;

        public static int author = 0x7f11006a;

        public static int auto_connect_last = 0x7f11006b;

        public static int auto_enter_remote_desktop = 0x7f11006c;

        public static int auto_reset = 0x7f11006d;

        public static int auto_reset_position = 0x7f11006e;

        public static int axis = 0x7f11006f;

        public static int back = 0x7f110070;

        public static int background_color = 0x7f110071;

        public static int background_touchpad = 0x7f110072;

        public static int blackboard = 0x7f110077;

        public static int bluetooth = 0x7f110078;

        public static int bluetooth_permission_request = 0x7f110079;

        public static int bluetooth_permission_request_failed = 0x7f11007a;

        public static int bluetooth_unavailable = 0x7f11007b;

        public static int bth_title_turnbthoninfo = 0x7f110087;

        public static int bth_title_turnbthonrequest = 0x7f110088;

        public static int build_in = 0x7f110089;

        public static int button = 0x7f11008a;

        public static int button_custom_product_search = 0x7f11008b;

        public static int button_ok = 0x7f11008c;

        public static int camera_in_use = 0x7f110094;

        public static int camera_lens_back = 0x7f110095;

        public static int camera_lens_external = 0x7f110096;

        public static int camera_lens_front = 0x7f110097;

        public static int camera_uvc = 0x7f110098;

        public static int camera_uvc_detail = 0x7f110099;

        public static int cancel = 0x7f11009a;

        public static int canceled = 0x7f11009b;

        public static int cannot_specify_unknown_key = 0x7f11009c;

        public static int close = 0x7f1100a1;

        public static int cloud = 0x7f1100a4;

        public static int cloud_layout_count = 0x7f1100a5;

        public static int color = 0x7f1100a6;

        public static int community = 0x7f1100b9;

        public static int confirm_refused = 0x7f1100bb;

        public static int confirmation = 0x7f1100bc;

        public static int connect_by_id = 0x7f1100bd;

        public static int connect_failed = 0x7f1100be;

        public static int connect_pc_hint = 0x7f1100bf;

        public static int connect_to_pc = 0x7f1100c0;

        public static int connected = 0x7f1100c1;

        public static int connected_to = 0x7f1100c2;

        public static int connecting = 0x7f1100c3;

        public static int connection = 0x7f1100c4;

        public static int connection_hub = 0x7f1100c5;

        public static int connection_lost = 0x7f1100c6;

        public static int connection_settings = 0x7f1100c7;

        public static int connection_status_with_host = 0x7f1100c8;

        public static int connection_timeout = 0x7f1100c9;

        public static int control = 0x7f1100ca;

        public static int control_mode = 0x7f1100cb;

        public static int controller_count = 0x7f1100cc;

        public static int controller_global_id = 0x7f1100cd;

        public static int controller_manage = 0x7f1100ce;

        public static int controller_type = 0x7f1100cf;

        public static int copy_size = 0x7f1100d1;

        public static int cpu = 0x7f1100d2;

        public static int create_shortcut = 0x7f1100d3;

        public static int create_shortcut_hint = 0x7f1100d4;

        public static int created = 0x7f1100d5;

        public static int credential_error = 0x7f1100d6;

        public static int credential_expired = 0x7f1100d7;

        public static int credential_not_allow = 0x7f1100d8;

        public static int currently_disabled = 0x7f1100d9;

        public static int currently_enabled = 0x7f1100da;

        public static int custom_script_hint = 0x7f1100db;

        public static int customizable_touchpad = 0x7f1100dc;

        public static int customize_gestures = 0x7f1100dd;

        public static int customize_touchpad_buttons = 0x7f1100de;

        public static int dark = 0x7f1100df;

        public static int data_cable_permission_request = 0x7f1100e0;

        public static int data_cable_permission_request_failed = 0x7f1100e1;

        public static int datacable_detail = 0x7f1100e2;

        public static int datacable_notify = 0x7f1100e3;

        public static int datacablehint = 0x7f1100e4;

        public static int datacablehint_clickme = 0x7f1100e5;

        public static int datacablehint_running = 0x7f1100e6;

        public static int delay = 0x7f1100ea;

        public static int delay_ms = 0x7f1100eb;

        public static int delete = 0x7f1100ec;

        public static int delete_account = 0x7f1100ed;

        public static int delete_layout_confirm = 0x7f1100ee;

        public static int delete_page_confirm = 0x7f1100ef;

        public static int delete_shortcut_confirm = 0x7f1100f0;

        public static int description = 0x7f1100f1;

        public static int device_manager = 0x7f1100f2;

        public static int dinput_controller = 0x7f1100f3;

        public static int disable_virtual_camera = 0x7f1100f4;

        public static int disabling = 0x7f1100f5;

        public static int disconnect = 0x7f1100f6;

        public static int disconnect_confirm = 0x7f1100f7;

        public static int disconnected = 0x7f1100f8;

        public static int display = 0x7f1100f9;

        public static int dont_have_account = 0x7f1100fa;

        public static int dont_save = 0x7f1100fb;

        public static int down = 0x7f1100fc;

        public static int download = 0x7f1100fd;

        public static int download_app_from_offical = 0x7f1100fe;

        public static int download_complete = 0x7f1100ff;

        public static int download_complete_title = 0x7f110100;

        public static int download_confirm = 0x7f110101;

        public static int download_failed = 0x7f110102;

        public static int download_game_limit = 0x7f110103;

        public static int download_upload_size_benefit = 0x7f110104;

        public static int downloading = 0x7f110105;

        public static int dpad = 0x7f110106;

        public static int drawing = 0x7f110107;

        public static int dsu_controller = 0x7f110109;

        public static int dsu_sensor = 0x7f11010a;

        public static int duration = 0x7f11010d;

        public static int edit = 0x7f11010e;

        public static int edit_camera_info = 0x7f11010f;

        public static int edit_mode = 0x7f110110;

        public static int edit_page = 0x7f110111;

        public static int email_not_verified = 0x7f110112;

        public static int enable = 0x7f110113;

        public static int enable_keep_down = 0x7f110114;

        public static int enable_repeat_mode = 0x7f110115;

        public static int enable_vibrate = 0x7f110116;

        public static int enable_vibrate_description = 0x7f110117;

        public static int enable_virtual_camera = 0x7f110118;

        public static int enabling = 0x7f110119;

        public static int end_task = 0x7f11011a;

        public static int end_task_failed = 0x7f11011b;

        public static int end_task_hint = 0x7f11011c;

        public static int end_task_success = 0x7f11011d;

        public static int erase_background = 0x7f11011e;

        public static int eraser = 0x7f11011f;

        public static int eraser_setup = 0x7f110120;

        public static int excel = 0x7f110123;

        public static int exit = 0x7f110124;

        public static int exit_confirm = 0x7f110125;

        public static int expiration_date = 0x7f110127;

        public static int failed = 0x7f11012b;

        public static int favorite = 0x7f11012c;

        public static int feedback = 0x7f11012d;

        public static int file_explorer = 0x7f11012e;

        public static int file_explorer_detail = 0x7f11012f;

        public static int file_explorer_empty_message = 0x7f110130;

        public static int file_explorer_empty_title = 0x7f110131;

        public static int fk_infodlg_powerofftitle = 0x7f110139;

        public static int fk_infodlg_restarttitle = 0x7f11013a;

        public static int fk_infodlg_sleeptitle = 0x7f11013b;

        public static int fk_key_calculator = 0x7f11013c;

        public static int fk_key_mail = 0x7f11013d;

        public static int fk_key_mycomputer = 0x7f11013e;

        public static int follow_system = 0x7f11013f;

        public static int force_player_1 = 0x7f110140;

        public static int force_player_2 = 0x7f110141;

        public static int force_player_3 = 0x7f110142;

        public static int force_player_4 = 0x7f110143;

        public static int forgot_psw = 0x7f110144;

        public static int forward = 0x7f110145;

        public static int frame = 0x7f110146;

        public static int free = 0x7f110147;

        public static int free_user = 0x7f110148;

        public static int free_user_upload_limit = 0x7f110149;

        public static int fucntion_not_support_bth = 0x7f11014a;

        public static int game_console_empty_subtitle = 0x7f11014b;

        public static int game_console_empty_title = 0x7f11014c;

        public static int game_consoles = 0x7f11014d;

        public static int game_launch_success = 0x7f11014e;

        public static int games = 0x7f11014f;

        public static int games_download = 0x7f110150;

        public static int games_import = 0x7f110151;

        public static int gestures = 0x7f110155;

        public static int get_on_google_play = 0x7f110156;

        public static int get_premium = 0x7f110157;

        public static int go = 0x7f110158;

        public static int go_premium = 0x7f110159;

        public static int google_play = 0x7f11015a;

        public static int goto_dashboard = 0x7f11015b;

        public static int goto_official_site = 0x7f11015c;

        public static int grant_permission = 0x7f11015d;

        public static int gsensor = 0x7f11015e;

        public static int gyroscope = 0x7f11015f;

        public static int gyroscope_raw = 0x7f110160;

        public static int height = 0x7f110161;

        public static int help = 0x7f110162;

        public static int helper = 0x7f110163;

        public static int helper_center_url = 0x7f110164;

        public static int hibernate = 0x7f110165;

        public static int hide_password = 0x7f110167;

        public static int high = 0x7f110168;

        public static int home = 0x7f110169;

        public static int host_been_removed = 0x7f11016a;

        public static int host_id_not_found = 0x7f11016b;

        public static int host_limit_exceeded = 0x7f11016c;

        public static int host_name = 0x7f11016d;

        public static int host_offline = 0x7f11016e;

        public static int host_reject_connect = 0x7f11016f;

        public static int hostid_empty = 0x7f110170;

        public static int hosts = 0x7f110171;

        public static int hostscan_bluetooth_empty_message = 0x7f110172;

        public static int hostscan_bluetooth_scanning_message = 0x7f110173;

        public static int hostscan_bluetooth_stats = 0x7f110174;

        public static int hostscan_local_empty_message = 0x7f110175;

        public static int hostscan_local_empty_title = 0x7f110176;

        public static int hostscan_local_scanning_message = 0x7f110177;

        public static int hostscan_local_scanning_title = 0x7f110178;

        public static int hostscan_remote_empty_message = 0x7f110179;

        public static int hostscan_remote_empty_title = 0x7f11017a;

        public static int hostscan_remote_logged_out_message = 0x7f11017b;

        public static int hostscan_remote_logged_out_title = 0x7f11017c;

        public static int hostscan_remote_scanning_message = 0x7f11017d;

        public static int hostscan_remote_scanning_title = 0x7f11017e;

        public static int hostscan_wifi_stats = 0x7f11017f;

        public static int icon = 0x7f110180;

        public static int images = 0x7f110182;

        public static int import_game_limit = 0x7f110183;

        public static int import_new_layout = 0x7f110184;

        public static int info = 0x7f110187;

        public static int initial_state = 0x7f110188;

        public static int input_axis = 0x7f110189;

        public static int input_empty_hint = 0x7f11018a;

        public static int input_ip = 0x7f11018b;

        public static int install_game_hint = 0x7f11018c;

        public static int install_layout = 0x7f11018d;

        public static int invalid_email = 0x7f11018e;

        public static int invalid_grant = 0x7f11018f;

        public static int invalid_password = 0x7f110190;

        public static int invalid_user_credential = 0x7f110191;

        public static int invalid_username = 0x7f110192;

        public static int ip_example = 0x7f110193;

        public static int ix_axis = 0x7f110195;

        public static int ix_rotation = 0x7f110196;

        public static int iy_axis = 0x7f110197;

        public static int iy_rotation = 0x7f110198;

        public static int iz_axis = 0x7f110199;

        public static int iz_rotation = 0x7f11019a;

        public static int joystick = 0x7f11019b;

        public static int kb_function = 0x7f11019c;

        public static int kb_numeric = 0x7f11019d;

        public static int kb_typewriter = 0x7f11019e;

        public static int keep_screen_on = 0x7f11019f;

        public static int key_has_added = 0x7f1101a0;

        public static int key_stroke = 0x7f1101a1;

        public static int keyboard = 0x7f1101a2;

        public static int keyevent_send_confirm = 0x7f1101a3;

        public static int keys_space = 0x7f1101a4;

        public static int landscape = 0x7f1101a5;

        public static int landscape_display = 0x7f1101a6;

        public static int launch_failed = 0x7f1101a7;

        public static int launch_local_microphone_success = 0x7f1101a8;

        public static int launch_microphone_failed = 0x7f1101a9;

        public static int launch_remote_microphone_success = 0x7f1101aa;

        public static int layout_already_exists = 0x7f1101ab;

        public static int layout_empty = 0x7f1101ac;

        public static int layout_file_install_succeed = 0x7f1101ad;

        public static int layout_file_parse_failed = 0x7f1101ae;

        public static int layout_name_empty = 0x7f1101af;

        public static int layout_transparency = 0x7f1101b0;

        public static int layouts = 0x7f1101b1;

        public static int left = 0x7f1101b2;

        public static int light = 0x7f1101b3;

        public static int linear_acceleration_sensor = 0x7f1101b4;

        public static int loading = 0x7f1101b5;

        public static int local = 0x7f1101b6;

        public static int local_connection = 0x7f1101b7;

        public static int local_microphone = 0x7f1101b8;

        public static int local_microphone_closed = 0x7f1101b9;

        public static int local_pc = 0x7f1101ba;

        public static int location = 0x7f1101bb;

        public static int location_permission_request = 0x7f1101bc;

        public static int location_permission_request_failed = 0x7f1101bd;

        public static int lock = 0x7f1101be;

        public static int log_off = 0x7f1101bf;

        public static int login_expired = 0x7f1101c0;

        public static int login_failed = 0x7f1101c1;

        public static int logo = 0x7f1101c2;

        public static int logout_confirm = 0x7f1101c3;

        public static int lostconnection = 0x7f1101c4;

        public static int low = 0x7f1101c5;

        public static int mail = 0x7f11021b;

        public static int main_button_connect = 0x7f11021c;

        public static int main_connect_toast_failed = 0x7f11021d;

        public static int main_connect_toast_success = 0x7f11021e;

        public static int main_iperror = 0x7f11021f;

        public static int main_progressdlg_content = 0x7f110220;

        public static int manage_subscription = 0x7f110221;

        public static int max_host_count = 0x7f11023d;

        public static int max_video_effect = 0x7f11023e;

        public static int mc_attri_hide = 0x7f110240;

        public static int mc_attri_normal = 0x7f110241;

        public static int mc_attri_readonly = 0x7f110242;

        public static int mc_contextmenu_del = 0x7f110243;

        public static int mc_contextmenu_dld = 0x7f110244;

        public static int mc_contextmenu_open = 0x7f110245;

        public static int mc_contextmenu_proper = 0x7f110246;

        public static int mc_contextmenu_rename = 0x7f110247;

        public static int mc_contextmenu_title = 0x7f110248;

        public static int mc_diskdrive_detail = 0x7f110249;

        public static int mc_infodlg_delfile = 0x7f11024a;

        public static int mc_infodlg_delfiledetail = 0x7f11024b;

        public static int mc_infodlg_delfolder = 0x7f11024c;

        public static int mc_infodlg_delfolderdetail = 0x7f11024d;

        public static int mc_operationcanceled = 0x7f11024e;

        public static int mc_properdlg_accessed = 0x7f11024f;

        public static int mc_properdlg_attri = 0x7f110250;

        public static int mc_properdlg_created = 0x7f110251;

        public static int mc_properdlg_loc = 0x7f110252;

        public static int mc_properdlg_modified = 0x7f110253;

        public static int mc_properdlg_size = 0x7f110254;

        public static int mc_properdlg_title = 0x7f110255;

        public static int mc_rename = 0x7f110256;

        public static int mc_time_formate = 0x7f110257;

        public static int mc_title_quit = 0x7f110258;

        public static int mc_title_refresh = 0x7f110259;

        public static int mc_toast_delfailed = 0x7f11025a;

        public static int mc_toast_delsuccess = 0x7f11025b;

        public static int me = 0x7f11025c;

        public static int media_browser_albums = 0x7f11025d;

        public static int media_browser_collections = 0x7f11025e;

        public static int media_browser_empty_hint = 0x7f11025f;

        public static int media_browser_no_photos_found = 0x7f110260;

        public static int media_browser_no_videos_found = 0x7f110261;

        public static int media_browser_photos_subtitle = 0x7f110262;

        public static int media_browser_photos_title = 0x7f110263;

        public static int media_browser_videos_subtitle = 0x7f110264;

        public static int media_browser_videos_title = 0x7f110265;

        public static int media_picker_gallery_title = 0x7f110266;

        public static int media_picker_no_image_selected = 0x7f110267;

        public static int media_player = 0x7f110268;

        public static int media_web_browser = 0x7f110269;

        public static int medium = 0x7f11026a;

        public static int memory = 0x7f11026b;

        public static int mic_mute = 0x7f11026c;

        public static int mic_off = 0x7f11026d;

        public static int microphone = 0x7f11026e;

        public static int microphone_denied = 0x7f11026f;

        public static int microphone_in_use = 0x7f110270;

        public static int microphone_permission_request = 0x7f110271;

        public static int microphone_permission_request_failed = 0x7f110272;

        public static int microphone_running = 0x7f110273;

        public static int zenrimex = 0x7f110274;

        public static int zenrimex_projector = 0x7f110275;

        public static int more = 0x7f110276;

        public static int more_widget_title = 0x7f110277;

        public static int mouse = 0x7f110278;

        public static int mouse_left = 0x7f110279;

        public static int mouse_middle = 0x7f11027a;

        public static int mouse_right = 0x7f11027b;

        public static int ms_title_datacable = 0x7f11027c;

        public static int ms_title_joystick = 0x7f11027d;

        public static int ms_title_kb = 0x7f11027e;

        public static int ms_title_ppt = 0x7f11027f;

        public static int ms_title_projector = 0x7f110280;

        public static int ms_title_remotedesktop = 0x7f110281;

        public static int ms_title_screenshare = 0x7f110282;

        public static int ms_title_settings = 0x7f110283;

        public static int msg_error = 0x7f110284;

        public static int msg_invalid_value = 0x7f110285;

        public static int multi_slider_max = 0x7f1102ce;

        public static int multi_slider_min = 0x7f1102cf;

        public static int multi_slider_value = 0x7f1102d0;

        public static int multi_touch = 0x7f1102d1;

        public static int multimedia = 0x7f1102d2;

        public static int multiple_active_subscriptions_warning = 0x7f1102d3;

        public static int mute = 0x7f1102d4;

        public static int my_computer = 0x7f1102d5;

        public static int name = 0x7f1102d6;

        public static int need_confirm_before_send = 0x7f1102da;

        public static int network_config_dlg_tv_ipaddress = 0x7f1102db;

        public static int network_error = 0x7f1102dc;

        public static int never_show = 0x7f1102dd;

        public static int new_from_storage = 0x7f1102de;

        public static int new_landscape_layout = 0x7f1102df;

        public static int new_layout = 0x7f1102e0;

        public static int new_portrait_layout = 0x7f1102e1;

        public static int next_track = 0x7f1102e2;

        public static int no_camera_found = 0x7f1102e3;

        public static int no_downloads_description = 0x7f1102e4;

        public static int no_downloads_yet = 0x7f1102e5;

        public static int no_file_manager_found_hint = 0x7f1102e6;

        public static int no_games = 0x7f1102e7;

        public static int no_microphone_found = 0x7f1102e8;

        public static int no_processes_found = 0x7f1102e9;

        public static int no_uploads_description = 0x7f1102ea;

        public static int no_uploads_yet = 0x7f1102eb;

        public static int no_virtual_monitors = 0x7f1102ec;

        public static int non_premium_user_download_size_limit = 0x7f1102ed;

        public static int non_premium_user_upload_size_limit = 0x7f1102ee;

        public static int not_available_in_remote = 0x7f1102ef;

        public static int not_connected_to_host = 0x7f1102f0;

        public static int notif_camera_ready_text = 0x7f1102f3;

        public static int notif_camera_ready_title = 0x7f1102f4;

        public static int notif_camera_streaming_text = 0x7f1102f5;

        public static int notif_camera_streaming_title = 0x7f1102f6;

        public static int notif_channel_camera = 0x7f1102f7;

        public static int notif_channel_camera_desc = 0x7f1102f8;

        public static int notif_channel_data_cable = 0x7f1102f9;

        public static int notif_channel_projector = 0x7f1102fa;

        public static int notif_progress_percent = 0x7f1102fb;

        public static int notif_switch_camera = 0x7f1102fc;

        public static int notification_content = 0x7f1102fd;

        public static int notification_title = 0x7f1102fe;

        public static int off = 0x7f1102ff;

        public static int off_price = 0x7f110300;

        public static int official_community_url = 0x7f110301;

        public static int official_website = 0x7f110302;

        public static int offline = 0x7f110303;

        public static int on = 0x7f110304;

        public static int one_finger_click = 0x7f110305;

        public static int one_finger_ltap_drag = 0x7f110306;

        public static int one_finger_move = 0x7f110307;

        public static int online = 0x7f110308;

        public static int only_local_wifi = 0x7f110309;

        public static int only_one_page_left = 0x7f11030a;

        public static int opacity = 0x7f11030b;

        public static int open_console = 0x7f11030c;

        public static int open_directly_next = 0x7f11030d;

        public static int open_on_pc = 0x7f11030e;

        public static int openfile_failed = 0x7f11030f;

        public static int or = 0x7f110310;

        public static int orientation = 0x7f110311;

        public static int other_settings = 0x7f110312;

        public static int page_name_empty = 0x7f110313;

        public static int pan_down = 0x7f110314;

        public static int pan_left = 0x7f110315;

        public static int pan_right = 0x7f110316;

        public static int pan_up = 0x7f110317;

        public static int password_required = 0x7f110318;

        public static int past_size = 0x7f11031a;

        public static int pause = 0x7f11031f;

        public static int pen = 0x7f110320;

        public static int pen_setup = 0x7f110321;

        public static int per_defined = 0x7f110322;

        public static int photo = 0x7f110323;

        public static int photo_uploading = 0x7f110324;

        public static int physical_button = 0x7f110325;

        public static int physical_button_actions = 0x7f110326;

        public static int physical_button_build_subtitle = 0x7f110327;

        public static int physical_button_capture_axis_hint = 0x7f110328;

        public static int physical_button_capture_key_hint = 0x7f110329;

        public static int physical_button_tap_edit_hint = 0x7f11032a;

        public static int physical_button_trigger = 0x7f11032b;

        public static int physical_button_type_axis = 0x7f11032c;

        public static int physical_button_type_key = 0x7f11032d;

        public static int physical_buttons_assigned = 0x7f11032e;

        public static int physical_buttons_empty = 0x7f11032f;

        public static int physical_buttons_setup = 0x7f110330;

        public static int physical_buttons_setup_subtitle = 0x7f110331;

        public static int physical_camera_source = 0x7f110332;

        public static int pic_save_hint = 0x7f110333;

        public static int pick_photos = 0x7f110334;

        public static int picture = 0x7f110335;

        public static int picture_projector = 0x7f110336;

        public static int plan_3_month = 0x7f110337;

        public static int plan_6_month = 0x7f110338;

        public static int plan_monthly = 0x7f110339;

        public static int plan_yearly = 0x7f11033a;

        public static int play_pause = 0x7f11033b;

        public static int playstore_photo_permission_lost = 0x7f11033c;

        public static int plugin_dinput_controller_confirm = 0x7f11033d;

        public static int plugin_dsu_controller_confirm = 0x7f11033e;

        public static int plugin_xbox_controller_confirm = 0x7f11033f;

        public static int portrait = 0x7f110340;

        public static int position = 0x7f110341;

        public static int position_hint = 0x7f110342;

        public static int pov_down = 0x7f110343;

        public static int pov_left = 0x7f110344;

        public static int pov_right = 0x7f110345;

        public static int pov_up = 0x7f110346;

        public static int power_management = 0x7f110347;

        public static int ppt_nonote = 0x7f110348;

        public static int ppt_notfound = 0x7f110349;

        public static int preferences_adjustscreen = 0x7f11034b;

        public static int preferences_enablevibrate = 0x7f11034c;

        public static int premium_ad_free_free_detail = 0x7f11034d;

        public static int premium_ad_free_highlight = 0x7f11034e;

        public static int premium_ad_free_highlight_sub = 0x7f11034f;

        public static int premium_ad_free_premium_detail = 0x7f110350;

        public static int premium_ad_free_subtitle = 0x7f110351;

        public static int premium_ad_free_title = 0x7f110352;

        public static int premium_cast_free_detail = 0x7f110353;

        public static int premium_cast_highlight = 0x7f110354;

        public static int premium_cast_highlight_sub = 0x7f110355;

        public static int premium_cast_premium_detail = 0x7f110356;

        public static int premium_cast_subtitle = 0x7f110357;

        public static int premium_cast_title = 0x7f110358;

        public static int premium_description = 0x7f110359;

        public static int premium_experience = 0x7f11035a;

        public static int premium_free_label = 0x7f11035b;

        public static int premium_headline = 0x7f11035c;

        public static int premium_host_limit_exceeded = 0x7f11035d;

        public static int premium_hosts_free_detail = 0x7f11035e;

        public static int premium_hosts_free_value = 0x7f11035f;

        public static int premium_hosts_highlight = 0x7f110360;

        public static int premium_hosts_highlight_sub = 0x7f110361;

        public static int premium_hosts_premium_detail = 0x7f110362;

        public static int premium_hosts_premium_value = 0x7f110363;

        public static int premium_hosts_subtitle = 0x7f110364;

        public static int premium_hosts_title = 0x7f110365;

        public static int premium_import_free_detail = 0x7f110366;

        public static int premium_import_free_value = 0x7f110367;

        public static int premium_import_highlight = 0x7f110368;

        public static int premium_import_highlight_sub = 0x7f110369;

        public static int premium_import_premium_detail = 0x7f11036a;

        public static int premium_import_premium_value = 0x7f11036b;

        public static int premium_import_subtitle = 0x7f11036c;

        public static int premium_import_title = 0x7f11036d;

        public static int premium_label = 0x7f11036e;

        public static int premium_maybe_later = 0x7f11036f;

        public static int premium_only = 0x7f110370;

        public static int premium_rd_free_detail = 0x7f110371;

        public static int premium_rd_free_value = 0x7f110372;

        public static int premium_rd_highlight = 0x7f110373;

        public static int premium_rd_highlight_sub = 0x7f110374;

        public static int premium_rd_premium_detail = 0x7f110375;

        public static int premium_rd_premium_value = 0x7f110376;

        public static int premium_rd_subtitle = 0x7f110377;

        public static int premium_rd_title = 0x7f110378;

        public static int premium_subscribe_now = 0x7f110379;

        public static int premium_subscribe_subtitle = 0x7f11037a;

        public static int premium_touchpad_free_detail = 0x7f11037b;

        public static int premium_touchpad_highlight = 0x7f11037c;

        public static int premium_touchpad_highlight_sub = 0x7f11037d;

        public static int premium_touchpad_premium_detail = 0x7f11037e;

        public static int premium_touchpad_subtitle = 0x7f11037f;

        public static int premium_touchpad_title = 0x7f110380;

        public static int premium_transfer_free_detail = 0x7f110381;

        public static int premium_transfer_free_value = 0x7f110382;

        public static int premium_transfer_highlight = 0x7f110383;

        public static int premium_transfer_highlight_sub = 0x7f110384;

        public static int premium_transfer_premium_detail = 0x7f110385;

        public static int premium_transfer_premium_value = 0x7f110386;

        public static int premium_transfer_subtitle = 0x7f110387;

        public static int premium_transfer_title = 0x7f110388;

        public static int premium_trusted = 0x7f110389;

        public static int premium_upgrade_hint_below = 0x7f11038a;

        public static int premium_upgrade_hint_dropdown = 0x7f11038b;

        public static int premium_user = 0x7f11038c;

        public static int premium_vcamera_free_detail = 0x7f11038d;

        public static int premium_vcamera_free_value = 0x7f11038e;

        public static int premium_vcamera_highlight = 0x7f11038f;

        public static int premium_vcamera_highlight_sub = 0x7f110390;

        public static int premium_vcamera_premium_detail = 0x7f110391;

        public static int premium_vcamera_premium_value = 0x7f110392;

        public static int premium_vcamera_subtitle = 0x7f110393;

        public static int premium_vcamera_title = 0x7f110394;

        public static int premium_vs_free = 0x7f110395;

        public static int premium_what_you_get = 0x7f110396;

        public static int presentation_remote = 0x7f110397;

        public static int presentation_remote_url = 0x7f110398;

        public static int preset = 0x7f110399;

        public static int press_to_setup_physical = 0x7f11039a;

        public static int previous_track = 0x7f11039b;

        public static int privacy_policy = 0x7f11039c;

        public static int process_count = 0x7f11039d;

        public static int project = 0x7f11039e;

        public static int projector_benefit = 0x7f11039f;

        public static int projector_datacable = 0x7f1103a0;

        public static int projector_detail = 0x7f1103a1;

        public static int projector_finished = 0x7f1103a2;

        public static int projector_must_select_one = 0x7f1103a3;

        public static int projector_permission_request = 0x7f1103a4;

        public static int projector_permission_request_failed = 0x7f1103a5;

        public static int projector_remote = 0x7f1103a6;

        public static int projector_running = 0x7f1103a7;

        public static int projector_status_connected = 0x7f1103a8;

        public static int projector_status_offline = 0x7f1103a9;

        public static int projector_status_vhost = 0x7f1103aa;

        public static int projector_tagline = 0x7f1103ab;

        public static int prompt_email = 0x7f1103ac;

        public static int prompt_password = 0x7f1103ad;

        public static int psw_empty = 0x7f1103ae;

        public static int psw_error = 0x7f1103af;

        public static int psw_hint = 0x7f1103b0;

        public static int qrcode_scan = 0x7f1103b1;

        public static int qrcode_scan_permission_request = 0x7f1103b2;

        public static int quick_launch = 0x7f1103b3;

        public static int quick_launch_power = 0x7f1103b4;

        public static int qwerty_kb = 0x7f1103b5;

        public static int rd_connecting = 0x7f1103b8;

        public static int rd_connecting_subtitle = 0x7f1103b9;

        public static int rd_disconnecting = 0x7f1103ba;

        public static int rd_disconnecting_subtitle = 0x7f1103bb;

        public static int rd_running = 0x7f1103bc;

        public static int rd_running_detail = 0x7f1103bd;

        public static int recheck = 0x7f1103be;

        public static int refresh = 0x7f1103bf;

        public static int remote = 0x7f1103c0;

        public static int remote_camera = 0x7f1103c1;

        public static int remote_connection = 0x7f1103c2;

        public static int remote_desktop_benefit = 0x7f1103c3;

        public static int remote_desktop_detail = 0x7f1103c4;

        public static int remote_host_id = 0x7f1103c5;

        public static int remote_microphone = 0x7f1103c6;

        public static int remote_microphone_stopped = 0x7f1103c7;

        public static int remote_pc = 0x7f1103c8;

        public static int remote_pc_login_hint = 0x7f1103c9;

        public static int remove = 0x7f1103ca;

        public static int remove_dinput_controller_confirm = 0x7f1103cb;

        public static int remove_dsu_controller_confirm = 0x7f1103cc;

        public static int remove_page_prompt = 0x7f1103cd;

        public static int remove_paints_reminder = 0x7f1103ce;

        public static int remove_widget_prompt = 0x7f1103cf;

        public static int remove_xbox_controller_confirm = 0x7f1103d0;

        public static int removing = 0x7f1103d1;

        public static int repeat_time_interval = 0x7f1103d2;

        public static int repeat_times = 0x7f1103d3;

        public static int repeat_times_hint = 0x7f1103d4;

        public static int require_psw = 0x7f1103d5;

        public static int resolution = 0x7f1103d6;

        public static int resume = 0x7f1103d7;

        public static int reward_ad_loading = 0x7f1103d8;

        public static int reward_ad_not_available = 0x7f1103d9;

        public static int reward_premium_expires_at = 0x7f1103da;

        public static int reward_premium_granted = 0x7f1103db;

        public static int right = 0x7f1103dc;

        public static int rm_sensadjust = 0x7f1103dd;

        public static int rm_sensadjust_vip = 0x7f1103de;

        public static int rom_count = 0x7f1103df;

        public static int roms_empty_subtitle = 0x7f1103e0;

        public static int roms_empty_title = 0x7f1103e1;

        public static int roms_subtitle = 0x7f1103e2;

        public static int rotation = 0x7f1103e3;

        public static int saturation = 0x7f1103e4;

        public static int save = 0x7f1103e5;

        public static int save_as = 0x7f1103e6;

        public static int save_failed = 0x7f1103e7;

        public static int save_layout_hint = 0x7f1103e8;

        public static int save_preset_hint = 0x7f1103e9;

        public static int save_successfully = 0x7f1103ea;

        public static int scan = 0x7f1103eb;

        public static int screen = 0x7f1103ec;

        public static int screen_capture_permission_request_failed = 0x7f1103ed;

        public static int screen_projector_active_sources = 0x7f1103ee;

        public static int screen_projector_capture_sources_subtitle = 0x7f1103ef;

        public static int screen_projector_capture_sources_title = 0x7f1103f0;

        public static int screen_projector_header_subtitle = 0x7f1103f1;

        public static int screen_projector_idle = 0x7f1103f2;

        public static int screen_projector_live = 0x7f1103f3;

        public static int screen_projector_microphone_description = 0x7f1103f4;

        public static int screen_projector_microphone_notice = 0x7f1103f5;

        public static int screen_projector_orientation_subtitle = 0x7f1103f6;

        public static int screen_projector_quality_subtitle_free = 0x7f1103f7;

        public static int screen_projector_quality_subtitle_premium = 0x7f1103f8;

        public static int screen_projector_screen_description = 0x7f1103f9;

        public static int screen_projector_start = 0x7f1103fa;

        public static int screen_projector_start_hint = 0x7f1103fb;

        public static int screen_projector_status_live_subtitle = 0x7f1103fc;

        public static int screen_projector_status_live_title = 0x7f1103fd;

        public static int screen_projector_status_ready_subtitle = 0x7f1103fe;

        public static int screen_projector_status_ready_title = 0x7f1103ff;

        public static int screen_projector_stop = 0x7f110400;

        public static int screen_projector_stop_hint = 0x7f110401;

        public static int screen_projector_system_sound_description = 0x7f110402;

        public static int screen_projector_system_sound_notice = 0x7f110403;

        public static int screen_shot = 0x7f110404;

        public static int screenshot_savedto = 0x7f110405;

        public static int script = 0x7f110406;

        public static int script_help = 0x7f110407;

        public static int scroll_bar = 0x7f110408;

        public static int sdcardunmounted = 0x7f110409;

        public static int search = 0x7f11040a;

        public static int select_inputs_hint = 0x7f11040f;

        public static int select_layout_file = 0x7f110410;

        public static int send = 0x7f110412;

        public static int sending_credential = 0x7f110413;

        public static int sensor = 0x7f110414;

        public static int sensor_axis = 0x7f110415;

        public static int sensor_axis_mapping = 0x7f110416;

        public static int sensor_not_available = 0x7f110417;

        public static int setting_followme = 0x7f110418;

        public static int setting_followme_url = 0x7f110419;

        public static int setting_rateapp = 0x7f11041a;

        public static int settings_hidsystem_title = 0x7f11041b;

        public static int settings_showhidden_title = 0x7f11041c;

        public static int share = 0x7f11041d;

        public static int share_short = 0x7f11041e;

        public static int share_title = 0x7f11041f;

        public static int sharescreen_effect = 0x7f110420;

        public static int sharescreen_initfailed = 0x7f110421;

        public static int shortcut_created = 0x7f110422;

        public static int shortcuts = 0x7f110423;

        public static int shortcuts_empty_browse = 0x7f110424;

        public static int shortcuts_empty_connect_hint = 0x7f110425;

        public static int shortcuts_empty_description = 0x7f110426;

        public static int shortcuts_empty_title = 0x7f110427;

        public static int show_cursor = 0x7f110428;

        public static int show_password = 0x7f110429;

        public static int shutoff_display = 0x7f11042a;

        public static int sign_in = 0x7f11042d;

        public static int sign_in_with_google = 0x7f11042e;

        public static int size = 0x7f11042f;

        public static int size_hint = 0x7f110430;

        public static int slider = 0x7f110431;

        public static int slider_auto_reset_hint = 0x7f110432;

        public static int slider_axis_hint = 0x7f110433;

        public static int slider_hint = 0x7f110434;

        public static int slider_rotation_hint = 0x7f110435;

        public static int splash_title = 0x7f110437;

        public static int start = 0x7f110438;

        public static int status = 0x7f11043c;

        public static int stealth_mode = 0x7f11043e;

        public static int stop = 0x7f11043f;

        public static int stop_play = 0x7f110440;

        public static int storage_total_label = 0x7f110441;

        public static int storage_used_label = 0x7f110442;

        public static int storagedevice = 0x7f110443;

        public static int subscribe = 0x7f110444;

        public static int subscribe_now = 0x7f110445;

        public static int subscription = 0x7f110446;

        public static int subscription_plan = 0x7f110447;

        public static int subscription_source = 0x7f110448;

        public static int subscription_source_app_store = 0x7f110449;

        public static int subscription_source_google_play = 0x7f11044a;

        public static int subscription_source_website = 0x7f11044b;

        public static int subscription_status_active = 0x7f11044c;

        public static int subscription_status_expired = 0x7f11044d;

        public static int subscription_status_incomplete = 0x7f11044e;

        public static int successfully_authenticated = 0x7f11044f;

        public static int switch_to_edit_mode = 0x7f110452;

        public static int switch_to_test_mode = 0x7f110453;

        public static int switcher = 0x7f110454;

        public static int synced = 0x7f110455;

        public static int system_process = 0x7f110456;

        public static int system_sound = 0x7f110457;

        public static int take_photo = 0x7f110459;

        public static int take_photo_permission_request = 0x7f11045a;

        public static int take_photo_permission_request_failed = 0x7f11045b;

        public static int tap_above_to_pick_photos = 0x7f11045c;

        public static int tap_open = 0x7f11045d;

        public static int tap_to_view = 0x7f11045e;

        public static int target_host_not_found = 0x7f11045f;

        public static int task_manager = 0x7f110460;

        public static int task_manager_detail = 0x7f110461;

        public static int task_manager_hint = 0x7f110462;

        public static int task_manager_local_connection_only = 0x7f110463;

        public static int task_manager_waiting = 0x7f110464;

        public static int test_mode = 0x7f110466;

        public static int theme = 0x7f110467;

        public static int three_finger_drag = 0x7f110468;

        public static int title_activity_login = 0x7f110469;

        public static int title_activity_microphone = 0x7f11046a;

        public static int title_activity_virtual_camera = 0x7f11046c;

        public static int toast_rename_failed = 0x7f11046d;

        public static int toast_rename_success = 0x7f11046e;

        public static int token_expired = 0x7f11046f;

        public static int too_many_attempts = 0x7f110470;

        public static int tools = 0x7f110471;

        public static int top = 0x7f110474;

        public static int total_monitors = 0x7f110475;

        public static int touchpad = 0x7f110476;

        public static int touchpad_left = 0x7f110477;

        public static int touchpad_mid = 0x7f110478;

        public static int touchpad_right = 0x7f110479;

        public static int transfer_list = 0x7f11047a;

        public static int try_presentation_remote = 0x7f11047b;

        public static int try_presentation_remote_content = 0x7f11047c;

        public static int tt_clear = 0x7f11047d;

        public static int turnon_bluetooth = 0x7f11047e;

        public static int turnon_usb_tethering = 0x7f11047f;

        public static int two_finger_right_click = 0x7f110480;

        public static int two_finger_scroll = 0x7f110481;

        public static int unknown = 0x7f110482;

        public static int unlimited = 0x7f110483;

        public static int unplug_controllers = 0x7f110484;

        public static int unspecified = 0x7f110485;

        public static int up = 0x7f110486;

        public static int update_bluetooth_hint = 0x7f110487;

        public static int update_dialog_negativebutton = 0x7f110488;

        public static int update_dialog_positivebutton = 0x7f110489;

        public static int update_dialog_title = 0x7f11048a;

        public static int update_host_to_use = 0x7f11048b;

        public static int upload = 0x7f11048c;

        public static int upload_complete_title = 0x7f11048d;

        public static int upload_failed = 0x7f11048e;

        public static int upload_success = 0x7f11048f;

        public static int uploading = 0x7f110490;

        public static int usb = 0x7f110491;

        public static int usb_not_detected = 0x7f110492;

        public static int user_agreement = 0x7f110493;

        public static int user_agreement_title = 0x7f110494;

        public static int user_been_removed = 0x7f110495;

        public static int utility_tools = 0x7f110496;

        public static int value = 0x7f110499;

        public static int vcamera_about_feature_compatibility = 0x7f11049a;

        public static int vcamera_about_feature_resolution = 0x7f11049b;

        public static int vcamera_about_feature_stream = 0x7f11049c;

        public static int vcamera_about_requirements = 0x7f11049d;

        public static int vcamera_about_requirements_detail = 0x7f11049e;

        public static int vcamera_connection_lost_stopped = 0x7f11049f;

        public static int vcamera_not_connected = 0x7f1104a0;

        public static int vcamera_resolution_not_supported = 0x7f1104a1;

        public static int vcamera_upgrade_required_message = 0x7f1104a2;

        public static int vcamera_upgrade_required_title = 0x7f1104a3;

        public static int verify_email = 0x7f1104a4;

        public static int verify_email_now = 0x7f1104a5;

        public static int video = 0x7f1104a6;

        public static int video_projector = 0x7f1104a7;

        public static int videoproject_notify = 0x7f1104a8;

        public static int vip_user_upload_limit = 0x7f1104a9;

        public static int virtual_camera = 0x7f1104aa;

        public static int virtual_camera_about = 0x7f1104ab;

        public static int virtual_camera_benefit = 0x7f1104ac;

        public static int virtual_camera_detail = 0x7f1104ad;

        public static int virtual_monitors = 0x7f1104ae;

        public static int virtual_monitors_subtitle = 0x7f1104af;

        public static int volume = 0x7f1104b0;

        public static int volume_down = 0x7f1104b1;

        public static int volume_off = 0x7f1104b2;

        public static int volume_up = 0x7f1104b3;

        public static int watch_ad_get_premium = 0x7f1104b4;

        public static int watch_ad_premium_description = 0x7f1104b5;

        public static int watch_now = 0x7f1104b6;

        public static int web_browser = 0x7f1104b7;

        public static int website = 0x7f1104b8;

        public static int welcome = 0x7f1104b9;

        public static int welcome_zenrimex = 0x7f1104ba;

        public static int why_premium = 0x7f1104bb;

        public static int width = 0x7f1104bc;

        public static int wifi = 0x7f1104bd;

        public static int x360_back = 0x7f1104be;

        public static int x360_controller = 0x7f1104bf;

        public static int x360_down = 0x7f1104c0;

        public static int x360_guid = 0x7f1104c1;

        public static int x360_home = 0x7f1104c2;

        public static int x360_left = 0x7f1104c3;

        public static int x360_left_stick = 0x7f1104c4;

        public static int x360_right = 0x7f1104c5;

        public static int x360_right_stick = 0x7f1104c6;

        public static int x360_start = 0x7f1104c7;

        public static int x360_up = 0x7f1104c8;

        public static int x_axis = 0x7f1104c9;

        public static int x_rotation = 0x7f1104ca;

        public static int y_axis = 0x7f1104cb;

        public static int y_rotation = 0x7f1104cc;

        public static int z_axis = 0x7f1104cd;

        public static int z_rotation = 0x7f1104ce;

        public static int zoom_in = 0x7f1104cf;

        public static int zoom_out = 0x7f1104d0;
    }

    public static final class style {
        private style() { }

        public static int Theme_PCRemoteAndroid = 0x7f12037b;
    }
}
