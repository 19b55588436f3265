package cn.norbevia.mxjcamera;

public final class R {
  private R() {}

  public static final class color {
    public static int accent = 0x7f050019;
    public static int background = 0x7f05001e;
    public static int black = 0x7f050023;
    public static int card_background = 0x7f05002e;
    public static int divider = 0x7f05005d;
    public static int error = 0x7f05005e;
    public static int gradient_album_end = 0x7f050063;
    public static int gradient_album_start = 0x7f050064;
    public static int gradient_capture_end = 0x7f050065;
    public static int gradient_capture_start = 0x7f050066;
    public static int gradient_settings_end = 0x7f050067;
    public static int gradient_settings_start = 0x7f050068;
    public static int primary_end = 0x7f0502fa;
    public static int primary_start = 0x7f0502fd;
    public static int success = 0x7f050308;
    public static int text_primary = 0x7f05030f;
    public static int text_secondary = 0x7f050310;
    public static int text_tertiary = 0x7f050311;
    public static int warning = 0x7f050314;
    public static int white = 0x7f050315;
    private color() {}
  }

  public static final class drawable {
    public static int bg_warning_card = 0x7f070079;
    public static int bg_warning_circle = 0x7f07007a;
    public static int btn_danger = 0x7f07007f;
    public static int btn_logout = 0x7f070080;
    public static int btn_primary = 0x7f070081;
    public static int btn_secondary = 0x7f070086;
    public static int btn_wechat = 0x7f070087;
    public static int capture_button_bg = 0x7f070088;
    public static int card_background = 0x7f070089;
    public static int check_circle = 0x7f07008a;
    public static int color_preset_bg = 0x7f07008b;
    public static int color_preset_bg_selected = 0x7f07008c;
    public static int edit_input_bg = 0x7f070092;
    public static int gradient_album = 0x7f070093;
    public static int gradient_capture = 0x7f070094;
    public static int gradient_settings = 0x7f070095;
    public static int ic_arrow_right = 0x7f070097;
    public static int ic_back = 0x7f070098;
    public static int ic_camera = 0x7f07009f;
    public static int ic_camera_white = 0x7f0700a0;
    public static int ic_check_circle = 0x7f0700a1;
    public static int ic_check_white_small = 0x7f0700a2;
    public static int ic_close = 0x7f0700a5;
    public static int ic_cloud_done = 0x7f0700a6;
    public static int ic_cloud_done_small = 0x7f0700a7;
    public static int ic_cloud_error = 0x7f0700a8;
    public static int ic_cloud_error_small = 0x7f0700a9;
    public static int ic_cloud_upload = 0x7f0700aa;
    public static int ic_cloud_upload_small = 0x7f0700ab;
    public static int ic_color_tune = 0x7f0700ac;
    public static int ic_delete = 0x7f0700ad;
    public static int ic_fullscreen = 0x7f0700ae;
    public static int ic_home = 0x7f0700af;
    public static int ic_more_vert = 0x7f0700b4;
    public static int ic_person = 0x7f0700b9;
    public static int ic_photo = 0x7f0700ba;
    public static int ic_settings = 0x7f0700bc;
    public static int ic_share = 0x7f0700bd;
    public static int status_icon_background = 0x7f070106;
    private drawable() {}
  }

  public static final class id {
    public static int action_buttons = 0x7f08003a;
    public static int bottom_nav = 0x7f08005f;
    public static int btn_back = 0x7f080064;
    public static int btn_cancel = 0x7f080065;
    public static int btn_cancel_select = 0x7f080066;
    public static int btn_capture = 0x7f080067;
    public static int btn_clear_all = 0x7f080068;
    public static int btn_close = 0x7f080069;
    public static int btn_confirm = 0x7f08006a;
    public static int btn_confirm_delete = 0x7f08006b;
    public static int btn_delete = 0x7f08006c;
    public static int btn_delete_account = 0x7f08006d;
    public static int btn_delete_selected = 0x7f08006e;
    public static int btn_fullscreen = 0x7f08006f;
    public static int btn_get_sms = 0x7f080070;
    public static int btn_login = 0x7f080071;
    public static int btn_logout = 0x7f080072;
    public static int btn_miniprogram = 0x7f080073;
    public static int btn_next = 0x7f080074;
    public static int btn_reconnect = 0x7f080075;
    public static int btn_register = 0x7f080076;
    public static int btn_save_qrcode = 0x7f080077;
    public static int btn_settings = 0x7f080078;
    public static int btn_share = 0x7f080079;
    public static int btn_update_later = 0x7f08007a;
    public static int btn_update_now = 0x7f08007b;
    public static int btn_upload_selected = 0x7f08007c;
    public static int card_album = 0x7f080081;
    public static int card_capture = 0x7f080082;
    public static int card_private = 0x7f080083;
    public static int card_settings = 0x7f080084;
    public static int cb_agree_terms = 0x7f080086;
    public static int check_mark = 0x7f08008f;
    public static int check_update_section = 0x7f080090;
    public static int clear_all_section = 0x7f080095;
    public static int color_btn_group = 0x7f08009d;
    public static int color_btn_icon = 0x7f08009e;
    public static int color_btn_label = 0x7f08009f;
    public static int confirm_password_input = 0x7f0800a2;
    public static int desc_album = 0x7f0800b8;
    public static int desc_private = 0x7f0800b9;
    public static int empty_hint = 0x7f0800d9;
    public static int empty_state = 0x7f0800da;
    public static int et_confirmation = 0x7f0800df;
    public static int et_password = 0x7f0800e0;
    public static int feature_hints = 0x7f0800e5;
    public static int fragment_container = 0x7f0800f3;
    public static int grid = 0x7f0800fc;
    public static int info_date_time_bar = 0x7f080111;
    public static int info_date_time_center = 0x7f080112;
    public static int link_privacy = 0x7f080122;
    public static int link_privacy_setting = 0x7f080123;
    public static int link_terms = 0x7f080124;
    public static int link_terms_setting = 0x7f080125;
    public static int local_hint_bar = 0x7f080128;
    public static int logged_in = 0x7f080129;
    public static int logo_image = 0x7f08012a;
    public static int menu_clear_all = 0x7f080145;
    public static int mode_password = 0x7f080149;
    public static int mode_sms = 0x7f08014a;
    public static int mode_toggle_row = 0x7f08014b;
    public static int nav_album = 0x7f08016b;
    public static int nav_album_icon = 0x7f08016c;
    public static int nav_album_text = 0x7f08016d;
    public static int nav_capture = 0x7f08016e;
    public static int nav_capture_icon = 0x7f08016f;
    public static int nav_capture_text = 0x7f080170;
    public static int nav_home = 0x7f080171;
    public static int nav_home_icon = 0x7f080172;
    public static int nav_home_text = 0x7f080173;
    public static int nav_settings = 0x7f080174;
    public static int nav_settings_icon = 0x7f080175;
    public static int nav_settings_text = 0x7f080176;
    public static int nickname_input = 0x7f080181;
    public static int not_logged_in = 0x7f080187;
    public static int page_indicator = 0x7f0801a0;
    public static int pager = 0x7f0801a1;
    public static int password_input = 0x7f0801a7;
    public static int phone_hint = 0x7f0801ad;
    public static int phone_input = 0x7f0801ae;
    public static int photo = 0x7f0801af;
    public static int preview = 0x7f0801b5;
    public static int progress_loading = 0x7f0801b8;
    public static int qrcode_image = 0x7f0801b9;
    public static int radio_album = 0x7f0801bb;
    public static int radio_private = 0x7f0801bc;
    public static int save_location_desc = 0x7f0801c7;
    public static int save_location_section = 0x7f0801c8;
    public static int save_location_text = 0x7f0801c9;
    public static int select_bar = 0x7f0801de;
    public static int select_count = 0x7f0801df;
    public static int selected_overlay = 0x7f0801e2;
    public static int shutter_flash = 0x7f0801ea;
    public static int sms_code_input = 0x7f0801ef;
    public static int sms_row = 0x7f0801f0;
    public static int status = 0x7f080208;
    public static int status_check = 0x7f080209;
    public static int status_container = 0x7f08020a;
    public static int status_icon = 0x7f08020b;
    public static int step1_container = 0x7f08020c;
    public static int step2_container = 0x7f08020d;
    public static int switch_auto_capture = 0x7f080213;
    public static int switch_high_res = 0x7f080214;
    public static int switch_sound_capture = 0x7f080215;
    public static int terms_row = 0x7f080224;
    public static int thumb = 0x7f080235;
    public static int title_text = 0x7f08023a;
    public static int top_bar = 0x7f08023e;
    public static int top_spacer = 0x7f08023f;
    public static int tv_error = 0x7f080249;
    public static int tv_update_log = 0x7f08024a;
    public static int tv_update_percent = 0x7f08024b;
    public static int tv_update_title = 0x7f08024c;
    public static int tv_update_version = 0x7f08024d;
    public static int update_hint = 0x7f080252;
    public static int update_progress = 0x7f080253;
    public static int user_created = 0x7f080255;
    public static int user_nickname = 0x7f080256;
    public static int user_phone = 0x7f080257;
    public static int user_section = 0x7f080258;
    public static int user_wechat_status = 0x7f080259;
    public static int version_text = 0x7f08025a;
    private id() {}
  }

  public static final class layout {
    public static int activity_album = 0x7f0b001c;
    public static int activity_capture = 0x7f0b001d;
    public static int activity_login = 0x7f0b001e;
    public static int activity_main = 0x7f0b001f;
    public static int activity_viewer = 0x7f0b0020;
    public static int dialog_app_update = 0x7f0b0031;
    public static int dialog_capture_settings = 0x7f0b0032;
    public static int dialog_delete_account = 0x7f0b0033;
    public static int dialog_miniprogram = 0x7f0b0034;
    public static int dialog_save_location = 0x7f0b0035;
    public static int fragment_album = 0x7f0b0036;
    public static int fragment_home = 0x7f0b0037;
    public static int fragment_profile = 0x7f0b0038;
    public static int item_album = 0x7f0b003b;
    public static int item_viewer = 0x7f0b003c;
    private layout() {}
  }

  public static final class menu {
    public static int album_menu = 0x7f0d0000;
    private menu() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f10001c;
    private string() {}
  }

  public static final class style {
    public static int Theme_MxjCamera = 0x7f110271;
    public static int Theme_MxjCamera_Capture = 0x7f110272;
    private style() {}
  }

  public static final class xml {
    public static int device_filter = 0x7f130000;
    public static int file_paths = 0x7f130001;
    private xml() {}
  }
}
